/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView, drives playback through a
 * bound AudioService and keeps per-track download state in step through a bound AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or, when those arrays mark it
 * expandable, asks Audio460769_PlaylistManager to load a saved JSON file or to expand the list,
 * and the results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers; onStop saves, unbinds and unregisters them, and
 * mAudioService and mCacheService stay null until their connection callbacks first run. Shuffle
 * and repeat modes persist in a named SharedPreferences file, the list scroll position in the
 * activity's own preferences, and per-track context menus lead to ringtone, share, download and
 * track-info flows.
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
import android.content.res.AssetManager;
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
import android.support.v7.app.AlertDialog;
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
import com.mivorio.dev717264.app887919.Playlist.PlaylistSource;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback buttons and as the adapter's context-menu and
 * item-click listener, so the adapter built in refreshPlaylistView receives this instance for both
 * roles.
 */
public class Audio460769
extends MivorioActivity
implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean sFirstRun = true;
    /**
     * A single static gate shared by every instance; shouldShowAds asks it with the key "none"
     * whether banners may be shown.
     */
    private static AdGate sLicenseChecker = new AdGate();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppTheme, and the share
     * actions later use it to look up the app name for the fallback text.
     */
    int mThemeIndex = -1;

    /**
     * Holds the last accent colour handed to applyColors; it is written only when that accent is
     * not -1 and then painted onto the music controls area.
     */
    private int mBackgroundColor;

    /**
     * Both service references come from the ServiceBinder in the connection callbacks and are null
     * until then; nearly every use below checks them before calling.
     */
    private AudioService mAudioService;
    private AudioCacheService mCacheService;

    /**
     * Looked up again by updateControls and resetPlaybackDisplay and cleared in onStop; its
     * progress and max are in the same units that the service returns from getCurrentPosition and
     * getDuration.
     */
    private SeekBar mSeekBar;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Holds the refresh menu item only when mNeedRefresh kept it in the menu; otherwise it is null
     * and the spinner methods only record state.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved and restored across recreation.
     */
    private boolean mRefreshSpinning;

    /**
     * True only for an expandable playlist; it decides whether the refresh action stays in the
     * options menu.
     */
    private boolean mNeedRefresh;

    private Playlist mPlaylist;

    /**
     * Cleared to null when the cache service disconnects.
     */
    private PlaylistLoader mPendingAction;

    /**
     * Sound type waiting for a permission round trip: 1 ringtone, 2 notification, 3 alarm, the
     * same numbers used as context-menu groups and permission request codes; -1 means nothing is
     * pending.
     */
    private int mPendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting to become a ringtone, notification or alarm sound;
     * reset to -1 together with mPendingRingtoneType whenever the request ends or is refused.
     */
    private int mPendingTrackIndex = -1;

    /**
     * Started each time the cache service connects and cancelled in onStop so its background loop
     * ends early.
     */
    private CacheSyncTask mSyncTask;

    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast mToast = null;

    /**
     * Starting colours for the controls until applyToolbarColors replaces them from the theme or
     * from the colour it is given.
     */
    private int mAccentColor = 0xdfffffff;
    private int mSecondaryColor = 0xdfffffff;

    /**
     * mServiceBindRequested is set as soon as bindService is called, so onStart does not bind
     * twice while a connection is still pending; onStop unbinds both connections when either flag
     * is set.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBindRequested = false;
    private boolean mCacheBound = false;

    /**
     * Switches that decide which per-track context-menu entries are added and whether their
     * selections are acted on; mShowShareAction instead controls the share item in the options
     * menu.
     */
    private boolean mShowRingtoneItem = true;
    private boolean mShowNotificationItem = true;
    private boolean mShowAlarmItem = true;
    private boolean mShowShareItem = true;
    private boolean mShowShareAction = true;

    /**
     * Toggled by the blink runnable on every tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean mLabelVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when a background task calls showTrackInfo.
     */
    private final Handler mHandler = new Handler();

    /**
     * True when the track resource arrays describe a playlist that must be expanded by the
     * playlist manager instead of being built directly.
     */
    private boolean mPlaylistExpandable;

    /**
     * When true, the next refreshPlaylistView or service connection starts track 0;
     * refreshPlaylistView does so only if the service is stopped or paused on another playlist,
     * while onServiceConnected plays it unconditionally.
     */
    private boolean mScrollPending;

    private int mDisplayRotation = -1; // Surface.ROTATION_0, _90, _180, _270
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean mConfigChanging;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once by
     * whichever of refreshPlaylistView or onServiceConnected first has both a playlist and a
     * service.
     */
    private int mAutoPlayTrack = -1;

    /**
     * Builds the name by lowercasing the literal, so "Audio" becomes "audio" and the result is
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the control views and list, restores saved state, then either builds the playlist
     * synchronously or starts an asynchronous load through the playlist manager, and finally sets
     * volume keys, ad banner, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which uses it to register all three receivers.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460769_activity_title);

        // Include control views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id, which matters because applyColors looks the controls area up by
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields and only looked up when still null;
        // updatePlayPauseButtons relies on the same fields.
        if (mPlayButton == null) mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null) mPlayButton.setOnClickListener(this);
        if (mPauseButton == null) mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null) mPauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout is expected to contain the recycler view, since it is used below without a
        // null check.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mThemeIndex == -1) mThemeIndex = AppTheme.getThemeId(this);

        boolean trackInfoPending = false;
        // Every key read here is written by onSaveInstanceState with the same name;
        // trackInfoPending becomes true when the info dialog was open or a parcelled item shows
        // that a fetch was still running.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = trackInfoPending;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingItem != null) trackInfoPending = true;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Restores the title text on screen right away so it does not flash back to empty
            // before the service reports.
            if (mStatusText != null) setTrackTitle(mStatusText);
            mRefreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra; a recreated activity with saved state
        // keeps mAutoPlayTrack at -1 so rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mScrollPending = false;

        // When the manager is not already busy, this instance decides how to obtain the playlist;
        // otherwise it waits for the broadcast from the load already running.
        if (!Audio460769_PlaylistManager.isLoading(this)) {

            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460769_track_types, R.array.Audio460769_track_files);
            if (mPlaylistExpandable) {
                mNeedRefresh = true;

                // Load playlist from file
                // If track info is being shown or fetched,
                // then refresh immediately
                long maxAge = 0;
                // A zero age is passed while track info is shown or being fetched, otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, the same limit onRestart uses; the manager
                // receives it as MAX_AGE_MILLISECS.
                if (!mShowingTrackInfo && !trackInfoPending) maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            }
            else {
                // Create Playlist object from list of file names
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.name = "Audio460769/playlist_193";
                builder =
                    builder.addTracks(this, R.array.Audio460769_track_files, R.array.Audio460769_track_titles, R.array.Audio460769_track_descriptions, R.array.Audio460769_track_types);

                builder.source = PlaylistSource.AUTOMATIC;
                // The builder reads the modes before mPlaylist exists, so they come from the saved
                // preferences, or from the service when no preferences object is returned.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                mPlaylist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh launch while the manager is already loading, the expandable flags are
            // recomputed; after recreation they were restored from the bundle instead.
            if (savedInstanceState == null) {
                mNeedRefresh = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio460769_track_types, R.array.Audio460769_track_files);
            }

            // Waiting for the playlist to reload
            if (Audio460769_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation time only.
        if (display != null) mDisplayRotation = display.getRotation();

        // -1 tells applyToolbarColors to derive the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * An accent of -1 leaves the background untouched; the table colour goes on to
     * applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected final void applyColors(int accent, int table) {
        if (accent != -1) {
            mBackgroundColor = accent;
            LinearLayout controlArea = (LinearLayout) findViewById(R.id.music_controls);
            if (controlArea != null) {
                controlArea.setBackgroundColor(mBackgroundColor);
            }
        }

        applyToolbarColors(table);
    }

    /**
     * Picks the accent from newColor or, for -1, from the toolbar theme's text colour; the
     * secondary colour is the theme's secondary colour derived from that accent, or the accent
     * itself when the theme attribute is absent, and the secondary is used only for the shuffle
     * and repeat icons.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            // When newColor is -1 and no toolbar theme is set, mAccentColor keeps its previous
            // value, which starts as 0xdfffffff.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                mAccentColor = primary;
            }
        }
        else {
            mAccentColor = newColor;
        }

        mSecondaryColor = mAccentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int primary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), mAccentColor);
            mSecondaryColor = primary;
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }

        // These two icons start in the secondary colour; updateShuffleIcon and updateRepeatIcon
        // later recolour them by mode.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static gate, so every instance of this screen gets the same answer for the
     * key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return sLicenseChecker.isAllowed(this, "none");
    }

    /**
     * Supplies the layout that must hold the recycler, seekbar, control, title and ad views looked
     * up throughout this class.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads this screen's banner again after the base class reloads its ads.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460769_activity_title);
    }

    /**
     * Puts mPlaylist into the list, creating the adapter once and afterwards only swapping its
     * playlist, then restores the scroll position and handles one pending autoplay or scroll-start
     * request when both a playlist and a service are available.
     */
    private void refreshPlaylistView() {
        if (mRecyclerView == null) return;

        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist,
                    R.layout.audio_list_row_audio460769));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(mPlaylist);
        }

        restoreListPosition();

        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean same = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                // The condition reads as stopped, or paused on a different playlist; a service
                // paused on this same playlist is left alone so resuming keeps its position.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !same) {
                    playTrackAt(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else {
                // Returning here leaves mScrollPending untouched, so a pending start survives
                // until a later call or the service connection.
                if (!mScrollPending) return;
                boolean same = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            mScrollPending = false;
        }
    }

    /**
     * Scrolls to the position saveListPosition stored, or to the top when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's player state and current index; commit writes synchronously so the values exist
     * before the activity can be stopped.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int listIndex = 0;
            listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences == null) return;

            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) return;

            editor.putInt("listIndex", listIndex);
            if (mPlaylist != null) {
                editor.putString("playerState", mPlaylist.playerState.name());
                editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    /**
     * A named file shared by every instance, unlike getPreferences, which is tied to this activity
     * class and holds only the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks for a mode in order: saved preference, local playlist, service, then OFF. Because
     * readSavedRepeatMode already defaults to OFF when nothing is stored, the later fallbacks
     * apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        // Try to read from preferences
        RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            // No saved mode (or read failed)
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            }
            else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        // Try to read from preferences
        ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            // No saved mode (or read failed)
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored string goes through RepeatMode.valueOf, which throws IllegalArgumentException if
     * it names no constant; a missing key yields OFF.
     */
    private RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        RepeatMode mode = null;
        if (preferences != null) {
            mode = RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
     */
    private ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        ShuffleMode mode = null;
        if (preferences != null) {
            mode = ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private AudioServiceReceiver mAudioServiceReceiver;

    /**
     * Updates the control bar from the audio service's local broadcasts, but only while the
     * service is playing this screen's playlist; broadcasts about another playlist are dropped
     * before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(strState);

                switch (state) {
                // Preparing shows the service's now-playing text, switches to the pause button and
                // resets the seekbar and time to zero for the new track.
                case Preparing:
                    if (mAudioService != null) {
                        String track = mAudioService.getNowPlayingText();
                        setTrackTitle(track);
                    }
                    updatePlayPauseButtons(true);
                    resetCurrentTimeBlink();
                    if (mSeekBar != null) mSeekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // updateControls reads duration and position and starts the once-a-second progress
                // updater while playing.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetCurrentTimeBlink();
                    break;

                // Paused makes the current-time label blink until playback resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking(Audio460769.this);
                    break;

                // Stopped clears the title unless it already shows the no-track text, so that
                // message stays visible.
                case Stopped:
                    resetPlaybackDisplay(Audio460769.this);
                    updatePlayPauseButtons(false);
                    resetCurrentTimeBlink();
                    if (mStatusText != null) {
                        if (!mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows, so the adapter can reflect the new playing
                // or paused state.
                RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The progress is the service's position in the seekbar's units; TimeFormatter
                    // turns the same value into the label text.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; otherwise, while the service is stopped
                // and the title shows anything other than the no-track text, the new text is
                // replaced by "", matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (mAudioService != null) {
                    // Clear the text while stopped
                    if (mAudioService.getState() == PlaybackState.Stopped &&
                            mStatusText != null &&
                            !mStatusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // An error message from the service is shown in the title line in place of the
                // track name.
                String errorText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorText != null) setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Finishes the asynchronous playlist work: a loaded or expanded list becomes mPlaylist, keeps
     * the saved modes, is merged with what the service plays and redrawn; a failed load triggers
     * an expansion instead, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service against the
                // old list; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist = mAudioService != null && (
                        mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

                // Modes are read before the swap and written onto the new playlist, so the user's
                // saved choices override whatever the loaded file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio460769_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before the view refresh so the service's current track is
                    // selected in the new list when the rows are drawn.
                    mergePlaylist(Audio460769.this, mPlaylist);
                    refreshPlaylistView();
                    refreshPlaybackModes(Audio460769.this);
                    // Writes the list back to the file straight after a successful load.
                    savePlaylistToFile();
                    if (playingThisPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        // Hands over the new instance and resets the start position so the service
                        // and this screen share one playlist object.
                        mAudioService.startPosition = 0;
                    }
                    updateControls();
                    // After a reload the blink state is lost with the old views, so a paused
                    // service restarts the blinking.
                    if (mAudioService != null &&
                            isPlayingThisPlaylist() &&
                            mAudioService.getState() == PlaybackState.Paused) {
                        startBlinking(Audio460769.this);
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist instead
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, without saving here because expandPlaylist
                // already asked the manager to save after expanding.
                boolean playingThisPlaylist = mAudioService != null && (
                        mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().isSamePlaylist(mPlaylist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio460769_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(Audio460769.this, mPlaylist);
                    refreshPlaylistView();
                    refreshPlaybackModes(Audio460769.this);
                    if (playingThisPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the spinner never stays on after
                // an expansion finishes.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status string must name a PlaylistStatus constant or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    // Only an expansion error ends the spinner; other error statuses leave it
                    // running.
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Fills the track-info dialog fields from the item and optional stream metadata; with no
     * metadata only title and description remain, and artist, album and year are always cleared so
     * values from an earlier item cannot linger.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata metadata) {
        String detailText = "";
        if (metadata == null ||
                metadata == TrackMetadata.empty()) {
            mTrackInfoTitle = item.title;
        }
        else {
            mTrackInfoTitle = item.title;
            String divider = System.getProperty("line.separator");
            // With metadata, the stream's song title is appended after a blank line, for example
            // "Station" + separator + separator + "Song".
            if (metadata.getSongTitle().length() > 0) mTrackInfoTitle += divider + divider + metadata.getSongTitle();
            StringBuilder sb = new StringBuilder();
            // A status of 0 selects the offline label and any other value the online one; the
            // listener counts and bitrate follow on separate lines.
            sb.append(getString(metadata.status == 0 ?
                    R.string.metadata_status_offline : R.string.metadata_status_online));
            sb.append(divider);
            sb.append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners));
            sb.append(divider);
            sb.append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners));
            sb.append(divider);
            sb.append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners));
            sb.append(divider);
            sb.append(getString(R.string.metadata_bitrate,
                    metadata.bitrate));
            detailText = sb.toString();
        }
        mTrackInfoShoutcast = detailText;

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first so cancelling the progress dialog no longer cancels
     * anything, then posts to the main thread to swap the progress dialog (3) for the info dialog
     * (2) with scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        mInfoTask = null;
        mPendingItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, metadata);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sequential shows the shuffle icon in the secondary colour, shuffle tints it with the accent,
     * and any other mode falls back to the sequential look.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = mSecondaryColor;
                break;
            case SHUFFLE:
                color = mAccentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when turning shuffle on, then to the
     * service's playlist, then updates the icon, persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (mAudioService != null) playlist = mAudioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports that its order
                // differs from mPlaylist; with no local playlist it counts as the same and is left
                // in place.
                boolean same = mPlaylist != null ? playlist.hasSameOrder(mPlaylist) : true;
                if (!same) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save current state
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key readSavedShuffleMode reads, so the mode
                // survives restarts and is shared by every instance.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Pushes the mode into the service and the local playlist, refreshes the icon, then persists
     * it under REPEAT_MODE for readSavedRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (mAudioService != null) mAudioService.setRepeatMode(mode);
        if (mPlaylist != null) mPlaylist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save current state
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the accent, ALL_TRACKS the plain icon in the accent, and any other mode falls back to the
     * OFF look.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = 0;
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = mSecondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = mAccentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = mAccentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes through the same fallback chain as everything else, so the icons always
     * match what the menu and toggles use.
     */
    private static void refreshPlaybackModes(Audio460769 activity) {
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * Keeps the share action only when mShowShareAction is set, and the refresh item only for an
     * expandable playlist; a spinner requested before the menu existed is started here once the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is captured here because startRefreshProgress and
        // stopRefreshProgress can only animate it after this point.
        if (mNeedRefresh) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mRefreshSpinning) {
                startRefreshProgress();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, checking the shuffle and repeat radio entries that match the
     * current modes so they never show a stale choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int submenuId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleOption = submenu.findItem(submenuId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    submenuId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    submenuId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    submenuId = R.id.repeat_mode_single;
                    break;
                }
                MenuItem repeatOption = submenu.findItem(submenuId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles both buttons of the write-settings confirm dialog: OK opens the system screen for
     * changing system settings with request code 50, which onActivityResult checks; Cancel or any
     * other button drops the pending ringtone request.
     */
    private DialogInterface.OnClickListener mPermNoListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                Intent perm = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The data URI names the package in the literal so the system screen opens for
                // that package directly.
                perm.setData(Uri.parse("package:" + "com.mivorio.dev717264.app887919"));
                startActivityForResult(perm, 50);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                    mPendingRingtoneType = -1;
                    mPendingTrackIndex = -1;
                    break;
            }
        }
    };

    /**
     * Remembers which sound type and track are waiting, so onActivityResult can continue after the
     * user returns from the system settings screen; dismissing the dialog clears them.
     */
    private void requestWriteSettingsPermission(final int soundType, int position) {
        mPendingRingtoneType = soundType;
        mPendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                mPermNoListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRingtoneType = -1;
                        mPendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK requests storage permission using the pending sound type (1 to 3) as request code, so
     * onRequestPermissionsResult can tell which sound to set; Cancel drops the pending request.
     */
    private DialogInterface.OnClickListener mFileSaveNoListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio460769.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mPendingRingtoneType);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                    mPendingRingtoneType = -1;
                    mPendingTrackIndex = -1;
                    break;
            }
        }
    };

    /**
     * Second step of setting a sound: without storage permission it shows a rationale dialog or
     * asks directly, with the sound type as request code; with permission it sets the sound at
     * once and clears the pending request.
     */
    private void requestStoragePermissionThenSet(int soundType, int position) {
        mPendingRingtoneType = soundType;
        mPendingTrackIndex = position;
        boolean needsPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED;

        if (needsPermission) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        mFileSaveNoListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPendingRingtoneType = -1;
                                mPendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Permission already granted
            switch (soundType) {
            // Maps the context-menu group number to the platform type: 1 ringtone, 2 notification,
            // 3 alarm; any other number sets nothing.
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            mPendingRingtoneType = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener noListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dlg =
            new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, noListener)
                .setNegativeButton(android.R.string.cancel, noListener)
                .setOnCancelListener(cancelListener)
                .create()
                ;
        dlg.show();
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions, so a grant continues
     * with the stored track index; the pending request is cleared afterwards in every case,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        mPendingRingtoneType = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * True only when both the service and a local playlist exist and the service holds the same
     * playlist; the receivers, controls and prev/next buttons all use this test.
     */
    private boolean isPlayingThisPlaylist() {
        return mAudioService != null &&
                mPlaylist != null &&
                mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    /**
     * The item whose details are being fetched for the info dialog; it is parcelled into the saved
     * state, and a non-null value restored in onCreate marks a fetch as pending.
     */
    AudioItem mPendingItem;

    /**
     * Binds both services once per start, registers the three local receivers that onStop
     * unregisters, and refreshes the controls from the service reference currently held.
     */
    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Both bindings depend on one pair of flags, and onStop unbinds both together, so they
        // must stay bound and unbound as a pair.
        if (!mServiceBound && !mServiceBindRequested) {
            mServiceBindRequested = true;
            Intent intent =
                    new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is nulled in onStop, so every start registers a fresh receiver and
        // no broadcasts arrive while the screen is stopped.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * On connection, takes the service from the binder, refreshes controls and blinking, then
     * reconciles playlists: an empty service gets ours without autoplay, a service already on the
     * same playlist lends us its instance, and a different one is left alone; finally one pending
     * autoplay or scroll start is honoured.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, read through
            // serviceRef.get().
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mServiceBound = true;

            updateControls();
            if (mAudioService != null && isPlayingThisPlaylist()) {
                if (mAudioService.getState() ==
                        PlaybackState.Paused) {
                    startBlinking(Audio460769.this);
                }
            }

            if (mPlaylist != null && mAudioService != null) {
                Playlist playing = mAudioService.getPlaylist();
                // A service with no playlist or an empty one takes ours, with autoplay off so
                // binding alone never starts sound.
                if (playing == null ||
                        playing.size() == 0) {
                    // No playlist set, set our current one
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoPlay(false);
                }
                else {
                    // Playlist is set:  if it is the same one, adopt the service's instance
                    if (mPlaylist.isSamePlaylist(playing)) {
                        // Adopting the service's instance means index and order changes made by
                        // either side are seen by both, and the adapter is switched to the same
                        // object.
                        mPlaylist = playing;
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playing);
                    }
                }

                // Start any requested playback now that the service is connected
                if (mAutoPlayTrack >= 0) {
                    // Same rule as refreshPlaylistView: play only when stopped or paused on
                    // another playlist, then forget the request either way.
                    if (mAudioService.isStopped() || (mAudioService.isPaused() && !mPlaylist.isSamePlaylist(mAudioService.getPlaylist()))) {
                        playTrackAt(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mScrollPending = false;
                }
                else if (mScrollPending) {
                    playTrackAt(0);
                    mScrollPending = false;
                }
            }

            refreshPlaybackModes(Audio460769.this);
        }

        // Only the flag is cleared; mAudioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared cache file and merges the per-screen file into it,
     * then starts a CacheSyncTask, which therefore reads the cache as left by those two calls.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheBound = true;

            mCacheService.switchCache("audio_cache.dat");
            mCacheService.mergeAndDelete("Audio460769_cache.dat");
            mSyncTask = new CacheSyncTask();
            mSyncTask.activity = Audio460769.this;
            mSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mCacheBound = false;
            // A pending action cannot complete without the cache service, so it is dropped on
            // disconnect.
            mPendingAction = null;
        }
    };

    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters all receivers, drops cached views so they are found again
     * on return, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mPlaylistExpandable && !Audio460769_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (mSyncTask != null) {
            mSyncTask.cancel(true);
            mSyncTask = null;
        }

        // A binding only requested but not yet connected still has to be unbound, hence the check
        // on both flags.
        if (mServiceBound || mServiceBindRequested) {
            unbindService(mAudioConnection);
            unbindService(mCacheConnection);
            mServiceBound = false;
            mServiceBindRequested = false;
        }

        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Nulling these forces setTrackTitle, updateControls and resetPlaybackDisplay to look the
        // views up again after restart; mProgressUpdater also stops re-posting once mSeekBar is
        // null.
        mTrackTitleView = null;
        mSeekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so restoreListPosition can return to it
        // after any way of leaving the screen.
        saveListPosition();

        mConfigChanging = false;
    }

    /**
     * For an expandable playlist, refreshes ads and resumes based on the manager's stored status:
     * an expanded list is expanded again, a saved list is loaded if it is no older than 86,400,000
     * ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460769_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        mConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back; the info dialog's scroll offset is taken from the live
     * scroll view only while the dialog is shown, otherwise no offset is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending, because a non-null parcel on restore is what marks
        // the fetch as unfinished.
        if (mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mRefreshSpinning);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing until the blink helper exists; the helper's own timer decides the tick rate.
     */
    private static void startBlinking(Audio460769 activity) {
        if (activity.mBlinkHelper != null) activity.mBlinkHelper.start();
    }

    /**
     * Each tick sets the label from mLabelVisible and then flips it; starting from false, the
     * first tick hides the label and the next one shows it again.
     */
    private BlinkTimer mBlinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                mCurrentTimeView.setVisibility(mLabelVisible ? View.VISIBLE : View.INVISIBLE);
                mLabelVisible = !mLabelVisible;
            }
        }
    });

    /**
     * Stops the blinking and forces the label visible; it has no effect until the current-time
     * view has been looked up once.
     */
    private void resetCurrentTimeBlink() {
        if (mBlinkHelper != null && mCurrentTimeView != null) {
            mBlinkHelper.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets seekbar and time to zero, looking the seekbar up first if onStop cleared it.
     */
    private static void resetPlaybackDisplay(Audio460769 activity) {
        if (activity.mSeekBar == null) activity.mSeekBar =
            (SeekBar) activity.findViewById(R.id.seekbar);
        if (activity.mSeekBar != null) activity.mSeekBar.setProgress(0);
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Before Android 6.0 (API level 23) apps cannot be refused this setting at runtime, so it
     * counts as granted; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean settingsPermitted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            settingsPermitted = true;
        else {
            settingsPermitted = Settings.System.canWrite(this);
        }
        return settingsPermitted;
    }

    /**
     * Request code 50 is the write-settings screen opened by mPermNoListener; if the user granted
     * the setting and a request is still pending, the flow continues with the storage-permission
     * step, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPendingRingtoneType != -1 &&
                        mPendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(mPendingRingtoneType, mPendingTrackIndex);
                }
            }
            else {
                mPendingRingtoneType = -1;
                mPendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Gives the playlist manager an empty playlist with this screen's name, modes and owner plus
     * the four track resource arrays, asks it to expand and then save to the JSON file, and starts
     * the spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Create intent to expand playlist
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio460769_PlaylistManager.class);

        // Create playlist for expanded list
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same name is used by the direct builder in onCreate.
        builder.name = "Audio460769/playlist_193";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();

        // Hand it to the playlist manager
        Audio460769_PlaylistManager.setPlaylist(playlist);

        // Indicate the resource arrays describing the tracks
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460769_track_files);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460769_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460769_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460769_track_types);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460769_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * The manager reads the playlist to save from its static slot, so setPlaylist has to run
     * before the service handles the intent; the reply comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        // Create intent to save playlist
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.action.SAVE", null,
                this,
                Audio460769_PlaylistManager.class);

        // Indicate filename
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460769_playlist.json");

        // Set playlist
        Audio460769_PlaylistManager.setPlaylist(mPlaylist);

        // Send intent to save
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file, passing maxAge as the age limit; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        // Create intent to load playlist
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460769.PlaylistManager.action.LOAD", null,
                this,
                Audio460769_PlaylistManager.class);

        // Indicate filename
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460769_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * With the menu item present its action view is expanded and the stored request cleared;
     * without it the request is recorded, so a call from onCreate leaves mRefreshSpinning true for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean started = false;
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            started = true;
        }
        mRefreshSpinning = !started;
    }

    /**
     * Always clears the stored request, even when the menu item has not been created yet.
     */
    private void stopRefreshProgress() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mRefreshSpinning = false;
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is on
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean canPlay = playing;
        if (canPlay) {
            // Only counts when this playlist is the one playing
            canPlay = isPlayingThisPlaylist();
        }

        // Show pause while playing, play otherwise
        View view;
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        view = mPlayButton;
        if (view != null) {
            if (canPlay) {
                view.setVisibility(View.GONE);
            }
            else {
                view.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        view = mPauseButton;
        if (view != null) {
            if (canPlay) {
                view.setVisibility(View.VISIBLE);
            }
            else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows either the idle state (disabled seekbar, zero times, no-track title) when the service
     * is absent or on another playlist, or the live state read from the service, and attaches a
     * seek listener that only moves playback for this playlist.
     */
    private void updateControls() {
        // The seekbar is looked up on every call because onStop clears the field.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService == null ||
                !isPlayingThisPlaylist()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetCurrentTimeBlink();

                RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                mSeekBar.setEnabled(true);
                // Until the player is prepared, duration and position are not read and the
                // progress stays at zero.
                if (mAudioService.isPrepared()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // Only set the title if no title is shown yet
                    if (mTrackTitleView == null || mStatusText == null
                            || mStatusText.equals(getString(R.string.no_track))) {
                        String track = mAudioService.getNowPlayingText();
                        setTrackTitle(track);
                    }

                    // Seek to current position
                    int curTime = mAudioService.getCurrentPosition();
                    String text;
                    // -1 from the service means no position is known and is shown as "0:00"; the
                    // duration below uses the same rule.
                    if (curTime != -1) {
                        mSeekBar.setProgress(curTime);
                        text = TimeFormatter.format(curTime);
                    }
                    else {
                        mSeekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int length = mAudioService.getDuration();
                    if (length != -1) {
                        text = TimeFormatter.format(length);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    boolean playing = mAudioService.isPlaying();
                    if (playing) {
                        // Starts the updater, which re-posts itself every 1000 ms while playback
                        // continues.
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user's drag seek the service, and only on this
                        // playlist; programmatic setProgress calls from the updater are ignored
                        // here.
                        if (fromUser && mAudioService != null) {
                            if (isPlayingThisPlaylist()) {
                                mAudioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(mAudioService.isPlaying());
            }
        }
    }

    /**
     * Looks the total-time view up lazily and keeps it for later calls; nothing happens if the
     * layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (mTotalTimeView == null) mTotalTimeView = (TextView) findViewById(R.id.time_total);
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (mCurrentTimeView == null) mCurrentTimeView =
            (TextView) findViewById(R.id.time_current);
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to the position, hands the playlist to the service and starts its
     * play action for that index; nothing is sent when the adapter has no item there or no service
     * is held, though the cursor has already moved.
     */
    private void playTrackAt(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = null;
        // The adapter is indexed the same way as the playlist, so a list position is also a
        // playlist index.
        if (adapter != null) item = (AudioItem) adapter.getItem(position);
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setAutoPlay(false);

            Intent playIntent = new Intent(mAudioService.getPlayAction(), null,
                    this,
                    mAudioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Drops the cached title view so the next title update finds it again.
            mTrackTitleView = null; // Force reload of view
            // A play request without a live binding binds again with the same intent, so the
            // controls are refreshed when onServiceConnected runs.
            if (!mServiceBound) {
                mServiceBindRequested = true;
                bindService(playIntent, mAudioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when the target is a ringtone; each failure shows a long toast naming
     * the sound type, and only a passing item is sent to SetRingtoneService with its folder and
     * type.
     */
    private void setTrackAsSound(int position, int type) {
        if (false == isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
        else if (mPlaylist != null) {
            AudioItem item = null;
            if (mPlaylist.isValidIndex(position)) item = mPlaylist.getItem(position);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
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
    }

    /**
     * Assumes telephony when no manager is returned; only a phone type of PHONE_TYPE_NONE counts
     * as a device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (telephony != null &&
                telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * The menu item's id carries the track index and its group id the action, matching how
     * onCreateItemContextMenu adds entries; an id of -1 or an unknown group falls through to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            result = true;
            int contextGroup = item.getGroupId();
            Intent intent;
            switch (contextGroup) {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (mPlaylist != null) {
                    AudioItem audio = mPlaylist.getItem(trackIndex);
                    if (audio != null) {
                        mPendingItem = audio;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound needs the write-settings grant first and storage permission second;
            // without the first, the user is sent to the system screen and the flow resumes in
            // onActivityResult.
            case 1:
                if (mShowRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (mShowNotificationItem) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (mShowAlarmItem) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the track's description as plain text; the app-name text is used when the
            // built text comes back empty.
            case 4:
                if (mShowShareItem) {
                    intent = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                    getString(R.string.listening_to,
                                            AppTheme.getAppName(this, mThemeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a downloadable non-stream track and plays it afterwards: a play intent
            // with index, playlist id, manager prefix and optional title is wrapped in a
            // PendingIntent, along with a second one that reloads the playlist file, and handed to
            // the cache service or sent as a DOWNLOAD intent when not bound.
            case 11:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator; the platform can
                        // hand back an existing PendingIntent for an equal intent with the same
                        // code, which would reuse older extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = mPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460769_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460769_PlaylistManager.createLoadIntent(this,
                                "Audio460769_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (mCacheService != null) {
                                mCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent i =
                                    new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(i);
                            }
                            getEventName();
                            getString(R.string.Audio460769_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Both groups simply play the track at the selected index.
            case 14:
            case 15:
                playTrack(trackIndex);
                break;

            case 16:
                // Pause is sent only when the service is on this playlist and the chosen track is
                // its current one; on any other track the selection does nothing.
                if (mAudioService != null && mPlaylist != null) {
                    boolean needRefresh = false;
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                        needRefresh = mPlaylist.isCurrentIndex(trackIndex);
                    }
                    if (needRefresh) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);
                        // Start service with pause intent
                        intent = new Intent(mAudioService.getPauseAction(), null,
                                this,
                                mAudioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Same check as pause, sending the service's stop action instead.
            case 17:
                if (mAudioService != null && mPlaylist != null) {
                    boolean needRefresh = false;
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                        needRefresh = mPlaylist.isCurrentIndex(trackIndex);
                    }
                    if (needRefresh) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoPlay(false);
                        // Start service with stop intent
                        intent = new Intent(mAudioService.getStopAction(), null,
                                this,
                                mAudioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restarts the current track from 0 when it is the one playing and, whenever the cache
            // service is bound, sets the cached size of the selected track's URI to 0 before
            // redrawing the rows.
            case 18:
                if (mAudioService != null && mPlaylist != null) {
                    boolean needRefresh = false;
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                        needRefresh = mPlaylist.isCurrentIndex(trackIndex);
                    }
                    if (needRefresh || mCacheService != null) {
                        if (needRefresh) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                        }

                        if (mCacheService != null) {
                            mCacheService.setItemSize(mPlaylist.getUri(trackIndex), 0);
                        }

                        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Queues a background download without autoplay; when the cache service is not bound,
            // a DOWNLOAD intent with AUTOPLAY false starts it.
            case 12:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (mCacheService != null) {
                            mCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent i =
                                new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        mCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case 19:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (mCacheService != null) {
                            mCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent i =
                                new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            i.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Only the three platform sound types are accepted; any other value throws
     * IllegalArgumentException, and setTrackAsSound only passes those three.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI for
     * remote items, falls back to the bare URI when there is no title, and always wraps the result
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example title "Song", artist "A", no album and year "1999" gives "Song (A,
                // 1999)"; with none of the three the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) nowPlayingText += ", " + album;
                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                // A remote item's address follows after a space, so the shared text also tells the
                // receiver where to find the stream.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText =
            getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Adds entries only for a valid index, using the item position as the menu item id and the
     * action number as group: 6 track info, 1 ringtone (only with telephony), 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        AudioItem audioItem = null;
        if (mPlaylist != null && mPlaylist.isValidIndex(itemPosition)) {
            audioItem = mPlaylist.getItem(itemPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the playlist returned an item, since the dialog
                // needs one to fetch from.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (mShowRingtoneItem && hasTelephony())
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            if (mShowNotificationItem)
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            if (mShowAlarmItem)
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (mShowShareItem)
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True while the info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and saved in the instance state.
     */
    boolean mShowingTrackInfo;

    /**
     * The running fetch, if any; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask mInfoTask;

    /**
     * The info dialog's content view, inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View mTrackInfoView;

    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    volatile String mLastBadHtml;

    /**
     * True when the URI is non-null and differs from mLastBadHtml; with mLastBadHtml null any
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(mLastBadHtml);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog whose buttons clear
     * mShowingTrackInfo, 3 an indeterminate progress dialog whose cancel stops the fetch and
     * removes itself so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            LayoutInflater li = LayoutInflater.from(this);
            mTrackInfoView = li.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mShowingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    })
                    ;
            dialog = builder.create();
            break;
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mInfoTask != null) {
                        mInfoTask.cancel(true);
                        mInfoTask = null;
                        mPendingItem = null;
                        // Removal happens only when a task was running, so cancelling after
                        // showTrackInfo cleared the task leaves this dialog's removal to the
                        // posted runnable.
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

    /**
     * Runs each time a managed dialog is shown: for 2 it fills each section from the mTrackInfo
     * fields, hiding heading, divider and text together when a value is empty; for 3 it starts the
     * fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (mShowingTrackInfo && mTrackInfoView != null) {
                View value = null;
                TextView valueView = null;
                final View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                value = mTrackInfoView.findViewById(R.id.title_text);
                if (value != null) {
                    ((TextView) value).setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0
                            ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                }
                value = mTrackInfoView.findViewById(R.id.artist_heading);
                View divider = mTrackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (value != null) value.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (value != null) value.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                value = mTrackInfoView.findViewById(R.id.album_heading);
                divider = mTrackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (value != null) value.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (value != null) value.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                value = mTrackInfoView.findViewById(R.id.year_heading);
                divider = mTrackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (value != null) value.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (value != null) value.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                value = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                divider = mTrackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (value != null) value.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (value != null) value.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                value = mTrackInfoView.findViewById(R.id.description_heading);
                divider = mTrackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (value != null) value.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(mTrackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        if (scrollView != null) {
                            // The scroll is posted because the new text has not been laid out yet,
                            // so scrolling at once could not reach the restored offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((ScrollView) scrollView).scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (value != null) value.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            if (mPendingItem != null) {
                final AudioItem audioItem = mPendingItem;
                // Live streams go to StreamInfoTask unless isNewBadHtml says the URI is null or
                // equals mLastBadHtml, in which case the dialog opens straight away with empty
                // metadata.
                if (audioItem.type.isLiveStream()) {
                    if (!isNewBadHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                    else {
                        mPendingItem = audioItem;
                        StreamInfoTask task =
                                new StreamInfoTask(new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackMetadata trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        });
                        mInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
                else {
                    mPendingItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackMetadata trackInfo) {
                            showTrackInfo(audioItem, trackInfo);
                        }
                    };
                    // Local assets are opened from the playlist folder, or the default playlist
                    // folder when there is no playlist; other items are fetched remotely with
                    // RemoteInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        mInfoTask = task;
                        try {
                            AssetManager assets = getAssets();
                            String path = audioItem.uri;
                            String folder = mPlaylist != null ? mPlaylist.folder : "Audio460769/playlist_193";
                            // An empty or null folder leaves the URI as the whole asset path, for
                            // example "track.mp3" instead of "folder/track.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = assets.openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            mInfoTask = null;
                            mPendingItem = null;
                            // Removal and toast are posted so they run after the framework
                            // finishes preparing and showing the progress dialog.
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio460769.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        mInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // taken down again on the next main-thread turn with an error toast.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio460769.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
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
     * Cancels any running fetch and stops the blink timer before the base class tears the activity
     * down, so neither can touch views afterwards.
     */
    @Override
    public void onDestroy() {
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }
        mPendingItem = null;
        mAudioService = null;

        if (mBlinkHelper != null) {
            mBlinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here, and the shuffle items, which leave handled
     * false, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        RepeatMode mode;
        ShuffleMode shuffleMode;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(Audio460769.this,
                    R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;

        // Saves the scroll position first so the list can return to it once the expanded playlist
        // replaces the adapter's data.
        case R.id.refresh:
            saveListPosition();

            // Start expanding the list and saving it to a file
            expandPlaylist();

            getEventName();
            getString(R.string.Audio460769_activity_title);

            handled = true;
            break;

        // Prefers the service's now-playing text when the player is prepared, adding the URI for a
        // remote item; otherwise it builds the text from the playlist's current track; with
        // neither it shares the app name.
        case R.id.share:
            String nowPlayingText = "";
            if (mAudioService != null && mAudioService.isPrepared()) {
                String playingTitle = mAudioService.getNowPlayingText();
                if (playingTitle != null &&
                        playingTitle.length() > 0 &&
                        !playingTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText =
                        getString(R.string.listening_to, playingTitle);
                }

                AudioItem audioItem = mAudioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else if (mPlaylist != null) {
                int trackIndex = mPlaylist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem audioItem = mPlaylist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        AppTheme.getAppName(this, mThemeIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        // The three repeat entries act only when a playlist is loaded; without one they fall
        // through to the base class.
        case R.id.repeat_mode_off:
            if (mPlaylist != null) {
                mode = RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (mPlaylist != null) {
                mode = RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (mPlaylist != null) {
                mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (mAudioService != null) {
                // Start service with stop intent
                intent = new Intent(mAudioService.getStopAction(), null,
                        this,
                        mAudioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // Returns true without consulting the base class when this screen handled the item.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Reconciles a freshly loaded playlist with the one the service holds: an unrelated service
     * playlist is left untouched, a matching one has its current track located in the new list,
     * and the service then receives the new list with the service's player state.
     */
    private static void mergePlaylist(Audio460769 activity, Playlist playlist) {
        if (activity.mAudioService != null && playlist != null) {
            Playlist syncList = activity.mAudioService.getPlaylist();
            if (syncList != null) {
                Playlist.prepare();
                // At both call sites activity.mPlaylist is already the new list, so this compares
                // the service's list with the incoming one.
                if (!syncList.matches(activity.mPlaylist)) {
                    if (!syncList.isSamePlaylist(playlist)) {
                        return;
                    }
                    else {
                        int currentTrack = syncList.getCurrentIndex();
                        boolean needsMatch = true;
                        // See if we can match current track in refreshed playlist
                        if (currentTrack != -1) {
                            if (AudioItem.areSame(syncList.getItem(currentTrack),
                                    activity.mAudioService.getCurrentItem()))
                            {
                                needsMatch = false;
                            }
                        }
                        if (needsMatch) {
                            AudioItem currentItem =
                                activity.mAudioService.getCurrentItem();
                            currentTrack = -1;
                            if (currentItem != null) {
                                // The search tries the item first and then its URI, for example
                                // finding the playing track at index 5 after a refresh reorders
                                // the list; a result of -1 leaves the new list's index unchanged.
                                currentTrack = playlist.indexOf(currentItem);
                                if (currentTrack == -1) {
                                    // Didn't match, look by URI
                                    currentTrack = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                        }

                        // Select the matched track if it is valid
                        if (playlist.isValidIndex(currentTrack)) playlist.setCurrentIndex(currentTrack);
                    }
                }
                playlist.playerState = activity.mAudioService.getState();
            }
            activity.mAudioService.setPlaylist(playlist);
            activity.mAudioService.startPosition = 0;
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only or removed storage counts
     * as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    /**
     * The last title shown, compared against the no-track string in several places and saved
     * across recreation.
     */
    private String mStatusText;

    /**
     * Stores the text even when the view is absent, so the title can be restored later from
     * mStatusText.
     */
    private void setTrackTitle(String status) {
        mStatusText = status;
        if (mTrackTitleView == null) mTrackTitleView = (TextView) findViewById(R.id.track_title);
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(status);
        }
    }

    /**
     * Ignores null or empty messages and reuses one Toast, replacing its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it is playing; the loop ends by not re-posting once
     * playback stops, the service reference is null or onStop cleared the seekbar.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService == null) return;

            if (mSeekBar == null) return;

            // Seek to current position
            String text;
            int curTime = mAudioService.getCurrentPosition();
            if (curTime != -1) {
                mSeekBar.setProgress(curTime);
                text = TimeFormatter.format(curTime);
            }
            else {
                mSeekBar.setProgress(curTime);
                text = "0:00";
            }
            setCurrentTimeText(text);

            boolean playing = mAudioService.isPlaying();

            if (playing) {
                mSeekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles the control buttons: play starts the service on the current index of this playlist,
     * pause and stop send the matching actions, prev and next move the service when it plays this
     * playlist or only the local cursor otherwise, and the two indicators toggle modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // Handing over the playlist before the play intent makes the service play this
                    // list even if it held another one.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    Intent playIntent = new Intent(mAudioService.getPlayAction(), null,
                            this,
                            mAudioService.getClass());
                    int trackIndex = 0;
                    if (mPlaylist != null) trackIndex = mPlaylist.getCurrentIndex();
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio460769_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null,
                            this,
                            mAudioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null,
                            this,
                            mAudioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(mAudioService.getPreviousAction(), null,
                            this,
                            mAudioService.getClass());
                    startService(previousIntent);
                }
                else {
                    // Without this playlist playing, prev and next only move the local cursor and
                    // redraw the rows, so a later play starts from the new position.
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio460769.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(mAudioService.getNextAction(), null,
                            this,
                            mAudioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio460769.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a confirming toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void playTrack(int position) {
        playTrackAt(position);

        getEventName();
        getString(R.string.Audio460769_activity_title);
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemPosition < 0) return;

        playTrack(itemPosition);
    }

    /**
     * Reconciles cache entries with files on disk and with playback on a background thread: it
     * resets download flags whose file is gone or whose caching is off, re-queues queued items
     * when auto-download is on, and sets the current track's playing, streaming or paused state.
     * The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460769 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            if (activity.mPlaylist != null &&
                    activity.mCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.mAudioService != null) {
                    boolean syncList = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());

                    AudioItem currentItem = null;
                    // When the service plays another playlist, every track is compared against
                    // AudioItem.empty() instead of the service's item.
                    if (syncList) currentItem = activity.mAudioService.getCurrentItem();
                    if (false == syncList) {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.mPlaylist.size();

                    // Checking isCancelled each pass lets the cancel in onStop end the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.mCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean pinnable = autoCache;
                                    if (pinnable) {
                                        // Make sure the file is still there
                                        boolean cached = Audio460769.hasCachedFile(activity, cacheItem.fileName);
                                        pinnable = cached;
                                    }
                                    if (!pinnable) {
                                        activity.mCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Verify that file exists
                                    boolean cached = autoCache;
                                    if (cached) {
                                        cached = Audio460769.hasCachedFile(activity, cacheItem.fileName);
                                    }
                                    if (cached) {
                                        activity.mCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.mCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                if (canDownload && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.mCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) &&
                                                (!syncList || !isCurrent)) {
                                    activity.mCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (syncList) {
                                if (isCurrent) {
                                    // Only the service's current track gets a live state,
                                    // STREAMING or PLAYING while playing and PAUSED while paused;
                                    // a stopped service leaves the entry as it is.
                                    CacheState state = null;
                                    if (activity.mAudioService.isPlaying()) {
                                        if (activity.mAudioService.isStreaming()) {
                                            state = CacheState.STREAMING;
                                        }
                                        else {
                                            state = CacheState.PLAYING;
                                        }
                                    }
                                    else if (activity.mAudioService.isPaused()) {
                                        state = CacheState.PAUSED;
                                    }
                                    if (state != null) {
                                        activity.mCacheService.setItemStatus(uri, state);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the two file checks run, since there is no current
                    // track to mark.
                    int count = activity.mPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.mCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean pinnable = autoCache;
                                    if (pinnable) {
                                        // Make sure the file is still there
                                        boolean cached = Audio460769.hasCachedFile(activity, cacheItem.fileName);
                                        pinnable = cached;
                                    }
                                    if (!pinnable) {
                                        activity.mCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Verify that file exists
                                    boolean cached = autoCache;
                                    if (cached) {
                                        cached = Audio460769.hasCachedFile(activity, cacheItem.fileName);
                                    }
                                    if (cached) {
                                        activity.mCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.mCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and changed an entry, so a stopped
            // activity is not touched.
            if (!isCancelled() && changed) {
                if (activity.mRecyclerView != null) {
                    RecyclerView.Adapter<?> adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or when the cache service is not bound; otherwise
     * checks that the file at the service's path exists.
     */
    static boolean hasCachedFile(Audio460769 activity, String uri) {
        boolean cached = false;
        if (activity.mCacheService != null && uri != null && uri.length() > 0) {
            cached = new File(activity.mCacheService.getItemPath(uri)).exists();
        }

        return cached;
    }
}
