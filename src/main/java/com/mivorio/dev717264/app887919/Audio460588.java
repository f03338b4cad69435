/*
 * Activity screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, while a second bound AudioCacheService tracks downloaded copies of the tracks.
 * onCreate gets the playlist in one of two ways: it builds it directly from four resource arrays,
 * or it asks Audio460588_PlaylistManager to load or expand it. A requested playlist comes back as
 * a local broadcast to PlaylistManagerReceiver, which installs it, reconciles it with the
 * service's playlist and refreshes the RecyclerView. onStart binds both services and registers
 * receivers whose playback broadcasts update the seek bar, buttons and title, and onStop undoes
 * all of that. Row context menus lead to track-info dialogs, cache actions, sharing, or setting a
 * track as a ringtone, notification or alarm sound behind a two-stage permission flow. Shuffle and
 * repeat modes are persisted in shared preferences and mirrored onto both the local playlist and
 * the service's playlist.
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
import android.content.res.AssetManager;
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
 * Serves as the click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu callback, so all user input on the screen ends up in methods of this class.
 */
public class Audio460588 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Lower-cases the activity type and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Static fields outlive a single instance: the gate object is shared by every instance of this
     * activity for as long as the process lives, including across configuration changes.
     */
    private static boolean enabled = true;
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppTheme and later uses
     * it to look up the app name for share text.
     */
    int theme = -1;

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460588_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The ad decision is delegated to the shared static gate with the fixed key "none", so
        // every instance of the screen gets the same answer.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The first three request codes also encode the chosen sound type. The same value goes to
     * requestPermissions and is later switched on in onRequestPermissionsResult and
     * setSoundWithPermission, so all of them must stay distinct from
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Remember which sound type and which playlist row were picked while a permission dialog or
     * the system settings screen is up. -1 in either field means nothing is pending, and every way
     * out of the permission flow resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Read from preferences on each onStart; the intents built in this class still send a literal
     * 0 as the player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only inside cacheConnection.onServiceConnected. Cache actions check it for null and fall
     * back to start-command intents to AudioCacheService when the service is not bound yet.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader cacheController;
    /**
     * Started when the cache service connects and cancelled in onStop, so a background sweep never
     * outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while dialog 2 (track info) is on screen. It is saved across recreation, and in
     * onCreate it makes the playlist load use a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * The track* strings below hold the text that onPrepareDialog puts into dialog 2. They are
     * filled by showTrackInfo or by the asset error path and round-trip through
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackTitleInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog(3) and cleared when the
     * result arrives or the progress dialog is cancelled, and it is saved as a Parcelable so that
     * a lookup in flight survives recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentHtml against a live stream's uri; a stream whose uri equals this
     * value is shown without starting a network lookup.
     */
    volatile String lastHtml;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * ARGB with alpha 0xDF (223 of 255, about 87% opaque) over white; applyTheme replaces both
     * values once the toolbar theme is resolved.
     */
    private int tintColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Background color of the controls bar, stored by applyColors when the caller passes a value
     * other than -1.
     */
    private int barColor;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding covers the gap between
     * bindService and that callback. Together they keep onStart from binding twice and let onStop
     * unbind a connection that has been requested but not yet delivered.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches for the row context menu and the share toolbar action. All start true, and
     * both onCreateItemContextMenu and onContextItemSelected check them.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;

    private Playlist playlist;
    private String trackTitle;

    private TextView titleView;

    /**
     * Set when the framework asks for a non-config instance during a configuration change, and
     * reset on every onPause.
     */
    private boolean retainingConfig;

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time label. blinkVisible holds the state the next tick will apply;
        // it starts false, so the first tick hides the label and the next one shows it. The null
        // check covers ticks that arrive before setCurrentTime has cached the view.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity object is built on the main thread, so runnables posted through
     * it from task callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Refresh menu item, or null before the menu exists or when the refresh action was removed.
     * While it is null, startRefresh parks the request in refreshAnimating instead.
     */
    private MenuItem refreshItem;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Display rotation captured once in onCreate; -1 means the display could not be obtained.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed by whichever of refreshList or audioConnection first runs with both a playlist and
     * a bound service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable: the playlist comes from the manager and not from the resource arrays
     * alone. needRefresh keeps the refresh menu item. refreshAnimating records that a refresh
     * spinner was requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean needRefresh;
    private boolean refreshAnimating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460588_activity_title);

        // The controls bar is inflated into a ViewStub; when nothing is inflated the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing NO_ID keeps the id declared by the inflated layout root instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups are guarded the same way as in updatePlayButtons, which also caches the
        // play and pause buttons lazily.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here: audio_main must contain R.id.recycler, or the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (theme == -1) {
            theme = AppTheme.getThemeId(this);
        }

        // trackInfoPending is true when the info dialog was open or a lookup was in flight before
        // recreation; either case later keeps the playlist load's maximum age at 0 instead of one
        // day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item counts as a pending lookup even if the dialog flag was false, so a
            // rotation during a fetch still takes the 0-age load path.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last shown title is pushed to the view right away, so the bar does not go blank
            // while the service reconnects.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            // Both refresh flags are restored so that onCreateOptionsMenu can decide again whether
            // to keep the refresh item and restart its spinner.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The intent is read only on first creation, so a rotation does not replay the auto-play
        // request. The result of the getBooleanExtra call on the next line is not stored.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is not already loading, choose the source: an expandable playlist is
        // requested from the manager's saved file, and otherwise the playlist is built
        // synchronously from the track resource arrays.
        if (!Audio460588_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460588_track_types, R.array.Audio460588_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // For example, on a fresh launch with no dialog the manager gets DAY_IN_MILLIS
                // (86,400,000 ms) as the maximum age; with the info dialog open or pending it gets
                // 0.
                long maxAge = 0L;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // The expander builds the playlist from the files, titles, descriptions and types
                // arrays. Its modes come from currentShuffleMode and currentRepeatMode, which read
                // preferences first because playlist is still null here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460588"+"/playlist_32";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460588_track_files, R.array.Audio460588_track_titles, R.array.Audio460588_track_descriptions, R.array.Audio460588_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // No broadcast follows this direct build, so the adapter has to be installed here;
                // refreshList also restores the saved scroll position.
                refreshList();
            }
        } else {
            // The manager is already working, for example after a recreation mid-load. The result
            // will reach PlaylistManagerReceiver after onStart registers it, so only the
            // expandable flag and the spinner need restoring here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460588_track_types, R.array.Audio460588_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio460588_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyTheme to derive the tint from the toolbar theme's text color.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled, the item is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu entirely.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed (refreshAnimating) is started now that refreshItem can hold it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first because the expansion ends in refreshList, which
            // restores it from preferences.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460588_activity_title);
                handled = true;
                break;

            // The three repeat entries need a loaded playlist; without one they fall through to
            // the superclass.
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

            // Message priority: when the service is prepared, use its now-playing text unless it
            // is the "no track" placeholder, and append the uri for remote items. Otherwise use
            // the local current item via buildNowPlaying. If both are empty, share "listening to"
            // plus the app name.
            case R.id.share: {
                String msg = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildNowPlaying(playlist.getCurrentItem());
                }

                // For example, with no prepared service and no current index, msg stays "" and the
                // text becomes listening_to formatted with AppTheme.getAppName.
                String text = (msg.length() == 0) ? getString(R.string.listening_to, AppTheme.getAppName(this, theme)) : msg;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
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

            // Stop goes to the service as a start command built from the service's own stop action
            // and class, not as a direct method call.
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

        // Items not handled here, and the two shuffle entries, also reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is about to show, so the checked radio items always follow
        // currentShuffleMode and currentRepeatMode, including changes made with the indicator
        // buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                MenuItem item = shuffleMode.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                int id;
                // OFF and default share a branch, so any unlisted mode is displayed as repeat off.
                switch (currentRepeatMode()) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist row and the group id the action (see
        // onCreateItemContextMenu). An id of -1 marks an item that did not come from a row and
        // goes straight to the superclass.
        boolean processed = true;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Groups 1 to 3 set a sound. If the app may already write system settings, the flow moves
        // on to the storage permission; otherwise the user is first sent to grant settings access,
        // with the request code carrying the sound type.
        switch (groupId) {
            case 1:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case 2:
                if (showNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;

            case 3:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, position);
                    }
                }
                break;

            // Shares a row's description without touching playback; the toasts cover a missing
            // playlist and a row index that yields no item.
            case 4:
                if (!showShare) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String msg = buildNowPlaying(audioItem);
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppTheme.getAppName(this, theme));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            // The row is stored in pendingItem before showDialog(3), because onPrepareDialog for
            // that id reads pendingItem to start the lookup.
            case 6: //track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                Intent intent = null;

                switch (groupId) {
                    // Download, then play. A play intent for this row is wrapped in a
                    // PendingIntent and handed to the cache service, which gets it together with
                    // the uri. Live streams and non-downloadable items are skipped.
                    case 11: // download, then play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code. PendingIntents
                                // match on request code plus intent identity, extras excluded, and
                                // with flags 0 an earlier match would be returned still carrying
                                // its old track index.
                                int requestcode = IdGenerator.next();

                                Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460588_PlaylistManager.getPrefix());

                                String title = audioItem.title;
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                                }

                                // A second PendingIntent, built from the manager's load intent for
                                // the same JSON file, travels inside the play intent as an extra.
                                Intent startIntent = Audio460588_PlaylistManager.createLoadIntent(this, "Audio460588_playlist.json");
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), startIntent, 0));

                                PendingIntent pendingService = PendingIntent.getService(this, requestcode, playIntent, 0);
                                if (pendingService != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // uri and pending intent are sent to AudioCacheService as a
                                    // DOWNLOAD start command with autoplay set.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingService);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingService);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio460588_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download only. When the cache service is unbound, the DOWNLOAD intent is
                    // stored in intent and started after this inner switch; when it is bound, the
                    // uri is queued directly.
                    case 12: // download only
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no start-command path for
                    // it.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(position);

                        getEventName();
                        getString(R.string.Audio460588_activity_title);
                        break;

                    // Pause and stop (17) act only when the row is the current track of the
                    // playlist the service holds. Clearing startPosition and auto-play first keeps
                    // the next start from resuming or playing on its own.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        break;

                    // For the current track, playback is rewound to 0 and the cached size is
                    // zeroed; for any other row only the cached size is zeroed, which needs the
                    // bound cache service. Either change redraws the list.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }

                                changed = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                    changed = true;
                                }
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Delete uses the same split as download-only: a DELETE start command when
                    // unbound, a direct deleteCache call when bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                } else {
                                    cacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        processed = false;
                        break;
                }

                // intent is non-null only for groups 12 and 19 with no bound cache service, or for
                // groups 16 and 17 on the current track.
                if (intent != null) {
                    startService(intent);
                }
                break;
        }

        if (!processed) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Expands the refresh item's action view. If the menu has not been created yet, the request is
     * parked in refreshAnimating and replayed by onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * restart a refresh that has already ended.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private void applyTheme(int tintcolor) {
        // -1 is a sentinel meaning "take the toolbar theme's text color". A caller therefore
        // cannot force opaque white (0xFFFFFFFF, which equals -1), and if the theme attribute is 0
        // the previous tintColor is kept.
        if (tintcolor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context bgcolor = ThemeUtils.getThemedContext(this, toolbarTheme);
                tintcolor = ThemeUtils.getTextColor(bgcolor);
                tintColor = tintcolor;
            }
        } else {
            tintColor = tintcolor;
        }

        // Inactive shuffle and repeat indicators use a secondary color derived from the tint, so
        // they read as dimmer than the active state; without a toolbar theme both colors are
        // equal.
        indicatorColor = tintColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context bgcolor = ThemeUtils.getThemedContext(this, toolbarTheme);
            indicatorColor = ThemeUtils.getSecondaryColor(bgcolor, tintColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }


    /**
     * SEQUENTIAL resets the plain shuffle drawable in the dim indicator color; SHUFFLE keeps the
     * current drawable and only raises it to the full tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes onto both the local playlist and the service's playlist. The service's list is
     * reshuffled only when its order differs from the local one, so a list the two share keeps a
     * single shuffled order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist activePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit() writes synchronously, so an immediate re-read by currentShuffleMode sees the
        // new value. The "PLAYLIST_MODE" key holds the enum name and must stay parseable by
        // savedShuffleMode.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the plain repeat icon in the dim indicator color. ONE_TRACK and ALL_TRACKS both end
     * in the full tint and differ by drawable, with repeat-one for ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so that its next track change already uses the new mode, then
     * the local playlist, the icon and "REPEAT_MODE" in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or outside touch goes to cancelListener.
     */
    private void showAlert(String msg, DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the caller says playing and the service holds this screen's
     * playlist; in every case exactly one of play and pause is visible.
     */
    private void updatePlayButtons(boolean forcePlaying) {
        boolean playing = forcePlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the service is bound and holds the same playlist as this screen, whatever
     * its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateControls() {
        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service holding this playlist the bar is reset to a blank state: disabled,
            // zero times, placeholder title, blinking stopped, list redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when nothing, or only the "no
                    // track" placeholder, is shown, so a broadcast-set title or error message is
                    // not overwritten.
                    if ((titleView == null) || (trackTitle == null) || trackTitle.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no known position; the bar then shows 0 and
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop only while actually playing;
                    // progressRunnable keeps reposting itself as long as that stays true.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only while it holds this playlist; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            boolean allowSeek = isPlayingThisPlaylist();
                            if (allowSeek) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty; remote items get the uri appended. With no title the uri alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String msg = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // Example: title "Song", artist "" , album "Best", year "1999", local item gives "Song
            // (Best, 1999)" before wrapping.
            msg = audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                msg += " (";
                if (hasArtist) {
                    msg += artist;
                    if (hasAlbum) {
                        msg += ", " + album;
                    }
                    if (hasYear) {
                        msg += ", " + year;
                    }
                } else if (hasAlbum) {
                    msg += album;
                    if (hasYear) {
                        msg += ", " + year;
                    }
                } else if (hasYear) {
                    msg += year;
                }
                msg += ")";
            }
            if (audioItem.isRemote()) {
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += audioItem.uri;
            }
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            msg = audioItem.uri;
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE command is
     * started, so the order of these two steps matters.
     */
    private void saveCurrentPlaylist() {
        Intent activityIntent = new Intent("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.action.SAVE", null, this, Audio460588_PlaylistManager.class);
        activityIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460588_playlist.json");
        Audio460588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(activityIntent);
    }

    @Override
    protected final void applyColors(int bgColor, int tintColor) {
        // -1 means "leave the bar background alone"; the tint goes on to applyTheme, where -1
        // again means derive it from the theme.
        int compareColor = -1;
        if (bgColor != compareColor) {
            barColor = bgColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(barColor);
            }
        }
        applyTheme(tintColor);
    }

    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED makes
     * the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent activityIntent = new Intent("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.action.LOAD", null, this, Audio460588_PlaylistManager.class);
        activityIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460588_playlist.json");
        activityIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(activityIntent);
    }

    /**
     * Called from a lookup callback. The task and pending item are cleared at once, and the UI
     * work is posted to the main thread: the progress dialog 3 is removed and dialog 2 is filled
     * and shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Stream metadata is present. For example, item title "Radio" with song title
                    // "Live" becomes "Radio", two line separators, then "Live". status 0 counts as
                    // offline and any other value as online.
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        String line_sep = System.getProperty("line.separator");

                        String title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            title += line_sep + line_sep + info.getSongTitle();
                        }
                        trackTitleInfo = title;

                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_sep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + line_sep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + line_sep;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitleInfo = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for every lookup result shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    // keeps the service's playlist in step with a newly loaded or expanded playlist
    private void syncWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service has no playlist, the
        // new one is simply installed with startPosition 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Reconciliation is needed only when the service's list no longer matches the
                // current local one. If it is a different playlist altogether, the method returns
                // and leaves the service untouched.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the item is searched in the new list by identity and then by uri,
                    // and the index is applied only if it is valid there.
                    int track = audioServicePlaylist.getCurrentIndex();
                    if ((track == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            track = newPlaylist.indexOf(currentItem);
                            if (track == -1) {
                                //check track file names in case the track no longer is the same one
                                track = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // Copying the player state lets the new list's rows show the service's current
                // state before the service switches to it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * cache's path for it.
     */
    private boolean isSavedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background sweep that reconciles cache entries with files on disk and with the current
     * playback state. activity must be set before execute; cacheConnection does this. The result
     * is a Boolean telling onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460588 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Both modes of the sweep need a playlist and a bound cache service; otherwise it
            // reports no change.
            if (playlist != null && activity.cacheService != null) {
                boolean canSave = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the active playlist, AudioItem.empty() is used as the comparison
                    // item for each row instead of the service's current item.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row, so cancelling in onStop ends the
                    // sweep early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked downloaded keeps that mark only while caching is
                                // enabled and its file exists; otherwise the mark is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(canSave && activity.isSavedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canSave && activity.isSavedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // This reads the state captured when the entry was fetched, before
                                // the updates above were written.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are re-queued when auto-download is on. A PLAYING
                                // or STREAMING state left on a row that is not the current track
                                // of the active playlist is marked STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !currentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if (isActivePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (canSave && activity.isSavedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canSave && activity.isSavedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onPostExecute(Object results) {
            // doInBackground returns a boolean on every path, so this cast holds.
            Boolean changed = (Boolean)results;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and current track are stored every time the screen loses focus, so
        // refreshList can restore them later.
        saveListIndex();

        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from the stopped state, the manager's persisted status decides: EXPANDED
        // triggers a fresh expansion, SAVED reloads the file with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460588_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate. The item is written only while a lookup
        // is pending, so its absence reads back as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is captured only while it is showing; otherwise the
        // last stored trackInfoScrollY is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        // The content ad is shown again in the same container that onCreate used.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps its callback from posting dialogs to a destroyed activity;
        // the blink timer is stopped for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 refills its fields from the track* strings. Dialog 3 starts the lookup for
        // pendingItem, using one of three sources depending on the item.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional section (heading, divider line and text) is shown only when its
                // string is non-empty and hidden completely otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackTitleInfo != null) && (trackTitleInfo.length() > 0) ? trackTitleInfo : getString(R.string.track_has_no_title));
                    }

                    View iv;

                    iv = trackInfoView.findViewById(R.id.artist_heading);
                    final View line1 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                        }
                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (iv != null) {
                            iv.setVisibility(View.GONE);
                        }
                        if (line1 != null) {
                            line1.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    iv = trackInfoView.findViewById(R.id.album_heading);
                    final View line2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (iv != null) {
                            iv.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    iv = trackInfoView.findViewById(R.id.year_heading);
                    final View line3 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (iv != null) {
                            iv.setVisibility(View.GONE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    iv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (iv != null) {
                            iv.setVisibility(View.GONE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    iv = trackInfoView.findViewById(R.id.description_heading);
                    final View line5 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is restored in a post, after layout, because scrollTo
                            // before the text is measured would be clamped to 0.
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
                        if (iv != null) {
                            iv.setVisibility(View.GONE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless the uri equals lastHtml,
                    // in which case the dialog is shown at once with empty metadata. Both paths
                    // return early.
                    if (item.type.isLiveStream()) { //streaming item - retrieve the stream's metadata
                        if (isDifferentHtml(item.uri)) {
                            pendingItem = item;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        return;
                    }

                    pendingItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Bundled assets are opened from the playlist folder and read by
                    // AssetInfoTask; any other item goes to RemoteInfoTask with its uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        AssetFileDescriptor fd;
                        AssetManager assets = getAssets();
                        String assetPath;
                        try {
                            assetPath = item.uri;
                            // Example: folder "Audio460588/playlist_32" and uri "a.mp3" give
                            // "Audio460588/playlist_32/a.mp3"; a null or empty folder leaves the
                            // uri unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio460588"+"/playlist_32";
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            fd = assets.openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String title;
                                        if ((item.title != null) && (item.title.length() > 0)) {
                                            title = item.title;
                                        } else {
                                            title = item.uri;
                                        }
                                        trackTitleInfo = title;
                                        trackInfoDescription = getString(R.string.unable_to_get_metadata);

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                } else {
                    // No pending item, for example after a cancelled lookup: dialog 2 shows an
                    // error title instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                trackTitleInfo = getString(R.string.error_no_selected_item);
                                trackInfoDescription = "";

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for any non-null string that differs from lastHtml, including when lastHtml is null.
     */
    private boolean isDifferentHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused, so all per-show content is set in
        // onPrepareDialog and not here.
        Dialog dlg = null;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read views from it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen a dismissed dialog.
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
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the pending item and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // playerType is refreshed from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        //bind to Service
        if (!serviceBound && !serviceBinding) {
            // Both services are bound in one step under the same flags, so onStop must unbind both
            // connections together.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the reset state right away; audioConnection calls updateControls again once the
        // service is bound.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already saving.
        if (playlistExpandable && !Audio460588_PlaylistManager.isSaving(this)) {
            saveCurrentPlaylist();
        }

        // Cancelled before unbinding because the sweep reads cacheService and audioService from
        // another thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //unbind from Service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // The cached views are dropped so that progressRunnable stops at its null check and the
        // next updateControls or setTrackTitle looks them up again.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // From API 23 (M) writing system settings needs the special access checked here; on older
        // releases it is granted with the install permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system settings screen: if access is now granted the pending sound
        // request continues, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type and pendingIndex is the row; both pending fields are
        // reset after every result, granted or not.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only and other states are treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A single Toast instance is reused, so quick successive messages replace each other instead
     * of queueing.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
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
     * The type and row are recorded before the alert, because the answer arrives later through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel button clicked
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button clicked
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The Settings screen is opened for this app's own package, so it
                                // shows the write-settings toggle for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The pending type and row are stored first because the permission answer arrives
     * asynchronously in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system suggests a rationale, an alert explains it and OK starts the
            // request; cancelling clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel button clicked
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button clicked
                                        ActivityCompat.requestPermissions(Audio460588.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Storage permission is already held: act on the type at once. A type outside the
            // three codes falls through and only clears the pending state.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Guards run in order: storage mounted, playlist present, valid row, not a live stream, and
     * phone service when the type is a ringtone. Passing all of them starts SetRingtoneService
     * with the item, the asset folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean isExternalStorageAvailable = isExternalStorageMounted();
        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeType(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeType(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String describeType(int type) {
        int id;
        switch (type) {
            case (RingtoneManager.TYPE_RINGTONE):
                id = R.string.ringtone;
                break;

            case (RingtoneManager.TYPE_NOTIFICATION):
                id = R.string.notification_sound;
                break;

            case (RingtoneManager.TYPE_ALARM):
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service and starts at its
                        // current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent startPlaylist = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startPlaylist.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startPlaylist.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        startService(startPlaylist);

                        getEventName();
                        getString(R.string.Audio460588_activity_title);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopPlaylist = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopPlaylist);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pausePlaylist = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pausePlaylist);
                    }
                    break;

                // While the service holds this playlist, previous and next are sent to it;
                // otherwise only the local cursor moves and the list redraws to show the new
                // current row.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevPlaylist = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevPlaylist);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextPlaylist = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextPlaylist);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The shuffle button toggles between the two modes, with a toast naming the new
                // state.
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = currentRepeatMode();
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

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The local index is updated first. The row's item comes from the adapter, and without an item
     * or a bound service nothing is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? ((AudioItem) adapter.getItem(position)) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent startPlaylist = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startPlaylist.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                startService(startPlaylist);

                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;

                // If the service is not bound yet, the play intent is reused for binding and
                // updateControls runs when the connection arrives; otherwise the controls refresh
                // immediately.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startPlaylist, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * The text is kept in trackTitle even when no view is found, so it is saved in the instance
     * state and compared against the placeholder.
     */
    private void setTrackTitle(String txt) {
        trackTitle = txt;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(txt);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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

    // refreshes the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio460588_activity_title);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id selects the action and the item id carries the row, matching the decoding
        // in onContextItemSelected. The info entry is added only when the row has an item, and the
        // ringtone entry only on devices with phone service.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Modes are stored in this named file, while the scroll position uses getPreferences; the two
     * are separate files and their keys do not collide.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved yet.
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and it is stored as 0.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);

                    // The player state name and current index are written alongside the scroll
                    // position in the same commit.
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
     * Preferences come first. savedRepeatMode returns null only when the preferences object is
     * null; only then does the playlist, the service or OFF decide.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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
     * Same order as currentRepeatMode: preferences, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = prefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
        // the default written here is OFF.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = prefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    @Override
    public final String[] getActivityClasses() {
        // Returns the class names from the shared activity list resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the audio service's local broadcasts; all of them are ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    case Stopped:
                        //Show the play button.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        stopBlink();

                        // When playback stops, the title is cleared unless it is the "no track"
                        // placeholder.
                        String msg = trackTitle;
                        if ((msg != null) && !msg.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();

                        updatePlayButtons(true);

                        stopBlink();
                        break;

                    // Paused shows the play button and makes the time label blink; Playing,
                    // Preparing and Stopped all stop the blinking.
                    case Paused:
                        //Show the play button.
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        //Show the pause/stop button.
                        if (audioService != null) {
                            String title;

                            title = audioService.getNowPlayingText();

                            setTrackTitle(title);
                        }

                        updatePlayButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn, so rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached.
                if (seekBar != null) {
                    int offset = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormatter.format(offset));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder; a non-empty one is blanked while the
                // service is stopped and a real title is still shown.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Restores visibility after stopping, so the label never stays hidden on the off phase of a
     * blink. Before the view is cached, nothing happens.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is switched and the screen-specific file merged into it before the
            // sweep starts, so the sweep sees the merged entries.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460588_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460588.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheController = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the same binder type as the cache service; serviceBound is
            // set before updateControls so the later bind checks see it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateControls();
            // A service already paused on this playlist makes the time label blink right away.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this screen's playlist
                // without starting playback.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false); //prevent autoplay
                } else {
                    // If the service already holds the same playlist, the screen adopts the
                    // service's instance so both work on one object, and the adapter is pointed at
                    // it.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false); //prevent autoplay

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // Auto-play starts the requested track only if the service is stopped, or paused
                // on a different playlist; the request is dropped afterwards either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * An empty playlist shell carrying the name, source, modes and owner is published to the
     * manager, then the EXPAND command passes the four resource array ids. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent actIntent = new Intent("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460588_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460588"+"/playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460588_PlaylistManager.setCurrentPlaylist(expander.build());

        actIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460588_track_files);
        actIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460588_track_titles);
        actIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460588_track_descriptions);
        actIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460588_track_types);
        actIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460588_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED branch of the
        // receiver does not save on its own.
        actIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actIntent);

        // The spinner runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefresh();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only swap its playlist, which
        // keeps the RecyclerView's state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460588));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        // Pending auto-play is handled only when both a playlist and a service are present;
        // otherwise the request stays for audioConnection.
        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist = false;

            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns early, and playFirstPending is left
                // unchanged.
                if (!playFirstPending) {
                    return;
                }

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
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
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts: load finished, no saved file, expansion
     * finished, or an error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist.ShuffleMode shuffleType;
            Playlist.RepeatMode repeatType;

            if ("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old local playlist, and then the service
                // takes the new instance as well.
                samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap and copied onto the new list, so loading
                // never changes the user's shuffle or repeat choice.
                repeatType = currentRepeatMode();
                shuffleType = currentShuffleMode();

                Playlist activePlaylist = Audio460588_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatType;
                    playlist.shuffleMode = shuffleType;

                    // The service's list is reconciled before the adapter and controls are
                    // refreshed, so they see the matched current index.
                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    //(re)save the newly loaded playlist
                    saveCurrentPlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the full list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as a load, except that the playlist is not saved again here and
                // the spinner is stopped at the end.
                samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatType = currentRepeatMode();
                shuffleType = currentShuffleMode();

                Playlist activePlaylist = Audio460588_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatType;
                    playlist.shuffleMode = shuffleType;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefresh();
            } else if ("com.mivorio.dev717264.app887919.Audio460588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status stops the spinner; other statuses are ignored.
                // valueOf throws if the status name is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
