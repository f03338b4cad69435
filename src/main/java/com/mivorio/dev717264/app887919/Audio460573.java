/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, skip, shuffle and repeat commands to a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. onCreate inflates the control bar and either builds
 * the playlist from resource arrays or asks Audio460573_PlaylistManager to load a saved one.
 * onStart binds both services and registers three local broadcast receivers; onStop saves the
 * playlist, unbinds and unregisters them. Results come back through the receivers:
 * PlaylistManagerReceiver swaps in a loaded or expanded playlist, and AudioServiceReceiver moves
 * the seek bar, buttons and title. Context-menu items start track info lookups shown in dialogs 2
 * and 3, share a text description, or set a track as ringtone, notification or alarm sound after a
 * write-settings and storage permission chain.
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

public class Audio460573 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * -1 means no scheme chosen yet; onCreate fills it from AppTheme, and the share texts pass it
     * to AppTheme.getAppName.
     */
    int colorScheme = -1;
    /**
     * pendingSoundType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex hold one sound
     * request while the write-settings screen or the permission prompt is open. -1 in both means
     * nothing is pending, and every outcome of that chain resets them to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Tint colours for the control bar; applyThemeColors overwrites both in onCreate before any
     * icon is tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int barColor;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. refreshing
     * records a refresh animation that was asked for before that item existed. Both flags survive
     * recreation through the saved-state bundle.
     */
    private boolean needRefreshAction;
    private boolean refreshing;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set to null when that item is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * always starts it as false.
     */
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu switches checked by onCreateItemContextMenu and onContextItemSelected; a switch set to
     * false hides the action and makes its handler do nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Taken from the binder in audioConnection; null before the connection and after onDestroy, so
     * every use checks for null first.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheObserver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown on screen; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on every blinkTimer tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Started after the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean retainedInstance;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog (id 2). They are filled by
     * showTrackInfo, read by onPrepareDialog, and saved in onSaveInstanceState so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 must fetch; onPrepareDialog reads it to start the lookup, and it is
     * saved as a parcelable so the lookup can resume after recreation.
     */
    AudioItem pendingItem;
    /**
     * Uri of the last live stream whose lookup returned the empty metadata; differsFromLastHtml
     * compares against it so the same stream is not fetched again. volatile makes writes visible
     * to every thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 should be visible; its OK button and its cancel both clear it, and
     * onPrepareDialog does not fill the dialog when it is false.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from Playlist.isExpandable. When true the playlist comes from the manager service, is
     * saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle; saved and restored so the title survives recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or
     * onServiceConnected consumes it, whichever first has both a playlist and a service, and then
     * sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the control bar, the list and the playlist, restores saved state, and either loads or
     * builds the playlist; binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers the local receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460573_activity_title);

        // The control bar is inflated into a ViewStub. With View.NO_ID as the inflated id, the
        // inflated root keeps the id given in the music_controls layout instead of taking the
        // stub's id, and the stub is hidden if nothing was inflated.
        ViewStub auxPanelStub = (ViewStub) findViewById(R.id.music_controls);
        if (auxPanelStub != null) {
            auxPanelStub.setLayoutResource(R.layout.music_controls);
            auxPanelStub.setInflatedId(View.NO_ID);
            View auxPanel = auxPanelStub.inflate();
            if (auxPanel == null) {
                auxPanelStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons switches their
        // visibility; all buttons route their clicks to onClick.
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

        {
            // The prev, next, shuffle and repeat buttons are only wired to onClick here; the icon
            // updaters look them up again when they need them.
            ImageButton b = (ImageButton) findViewById(R.id.prev);
            if (b != null) {
                b.setOnClickListener(this);
            }
        }
        {
            ImageButton b = (ImageButton) findViewById(R.id.next);
            if (b != null) {
                b.setOnClickListener(this);
            }
        }
        {
            ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (b != null) {
                b.setOnClickListener(this);
            }
        }
        {
            ImageButton b = (ImageButton) findViewById(R.id.indicator_repeat);
            if (b != null) {
                b.setOnClickListener(this);
            }
        }

        // The recycler view is required by this layout: later code such as playTrack and
        // updateControls calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to the adapter's contents do not change its own
        // size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still at -1, so a scheme set earlier is kept.
        if (colorScheme == -1) {
            colorScheme = AppTheme.getThemeId(this);
        }

        // show7Info and show7Progress record whether the track info dialog or its progress dialog
        // was open, so the playlist load further down can drop its age limit.
        boolean show7Info = false;
        boolean show7Progress = false;
        // Restores the keys written by onSaveInstanceState; a non-null GettingTrackInfo item means
        // a lookup was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            show7Info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = show7Info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                show7Progress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 );

            // setTrackTitle shows the restored title at once and stores it in statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring refreshing lets onCreateOptionsMenu restart the refresh animation once the
            // menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the activity was started with a track index, that track should be started after
        // binding to the audio service.
        {
            Intent i = getIntent();
            // Read only on a fresh start, never on recreation, so rotating the screen does not
            // play the requested track again.
            if (i != null && savedInstanceState == null) {
                autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
                boolean fromNotification = i.getBooleanExtra("fromNotification", false);
            }
        }
        pendingAutoPlay = false;

        // When the manager is idle, this decides how the playlist is obtained; when it is already
        // loading, its broadcast will deliver the playlist instead.
        if (!Audio460573_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460573_track_types, R.array.Audio460573_track_files);

            if (playlistExpandable) {
                // For a saved playlist the age limit is 86400000 ms, that is 24 × 60 × 60 × 1000,
                // one day; 0 is passed instead when any track info state was restored.
                needRefreshAction = true;

                // Load the saved playlist, if any; skip the age limit while track info is shown.
                loadPlaylist((showingTrackInfo || show7Info || show7Progress)
                        ? 0 : 86400000L);
            }
            else {
                // This activity isn't using a saved playlist, so build one and
                // set it before refreshing.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name is used as the asset folder fallback when dialog 3 opens an asset
                // before any playlist exists.
                expander.name = "Audio460573/playlist_17";
                expander = expander.addTracks(this, R.array.Audio460573_track_files,
                                R.array.Audio460573_track_titles,
                                R.array.Audio460573_track_descriptions,
                                R.array.Audio460573_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The playlist is built here, and refreshList then creates the adapter for it.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; on recreation they came from the
                // bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460573_track_types, R.array.Audio460573_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh animation when an expansion is still running in the manager.
            if (Audio460573_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attempt to get ad layout every time
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same banner loading is repeated in reloadAds.
        AdManager.loadBanner(this, adLayout);

        // Stores the display rotation at creation time in lastRotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme instead of a given
        // scheme.
        applyThemeColors(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The lookup is cancelled and pendingItem cleared before the service reference is dropped, and
     * blinkTimer is stopped so its runnable no longer touches currentTimeView.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460573_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        // Attempt to get ad layout every time
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced into the action bar with its icon when sharing is enabled, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set; if
     * startRefreshAnimation ran before this menu existed, refreshing is true and the animation
     * starts now on the item just found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and the menu are handed to the base class helper, whose result becomes the
        // return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // children and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                // Both closing the dialog with OK and cancelling it clear the
                                // flag, so a recreated activity will not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup;
                // nothing happens here if no task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Returns true for the items handled here; any item left false is passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isItemHandled = false;  // Let the menu guys handle it
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isItemHandled = false;  // Let the menu guys handle It
                break;
            }

            // The repeat items are handled only when a playlist exists; otherwise they go to the
            // base class.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isItemHandled = true;
                }
                else {
                    isItemHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isItemHandled = true;
                }
                else {
                    isItemHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isItemHandled = true;
                }
                else {
                    isItemHandled = false;
                }
                break;
            }

            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isItemHandled = true;
                break;
            }

            // Saves the scroll position first, because expandPlaylist replaces the list and
            // refreshList scrolls back to the saved index.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                String menuAction = getString(R.string.Audio460573_activity_title);
                isItemHandled = true;
                break;
            }

            case R.id.share: {

                String context = "";
                // If a track is loaded, use it instead of the current playlist entry,
                // which may be different and would be misleading.
                if (audioService != null && audioService.isPrepared()) {
                    // Example: now-playing text "Song A" and a remote current item with uri U give
                    // listening_to("Song A") followed by " U". An empty text, or one equal to
                    // no_track, adds nothing but the uri.
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0
                            && !t.equals(getString(R.string.no_track))) {
                        context = getString(R.string.listening_to, t);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (context.length() > 0) {
                            context += " ";
                        }
                        context += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    context = describeItem(current);
                }

                // If nothing else produced text, the share falls back to listening_to with the app
                // name.
                if (context.length() == 0) {
                    context = getString(R.string.listening_to, AppTheme.getAppName(this, colorScheme));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, context);
                startActivity(share);
                isItemHandled = true;
                break;
            }

            case R.id.stop: {
                isItemHandled = true;
                if (audioService != null) {
                    // Stopping is sent as an intent to the service's own class through
                    // startService rather than as a direct method call.
                    Intent pi = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pi);
                }
                break;
            }

            default: {
                isItemHandled = false;
            }
        }

        // Handled items return true at once; the rest are offered to the base class.
        return isItemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreListPosition finds it after the
        // screen returns or is recreated.
        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Fills dialog 2 each time it is shown, and for dialog 3 starts the lookup of pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (v != null) {
                // An empty or missing title falls back to the track_has_no_title text.
                String t = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                v.setText(t);
            }

            {
                // Each metadata section has a heading, a divider line and a text; when its field
                // is null or empty all three are hidden, otherwise the text is set and all three
                // are shown. The same pattern repeats for album, year, shoutcast and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                else {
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
            }

            {
                View heading = trackInfoView.findViewById(R.id.album_heading);
                View line = trackInfoView.findViewById(R.id.album_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                else {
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
            }

            {
                View heading = trackInfoView.findViewById(R.id.year_heading);
                View line = trackInfoView.findViewById(R.id.year_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                else {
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
            }

            {
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                else {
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
            }

            {
                View heading = trackInfoView.findViewById(R.id.description_heading);
                View line = trackInfoView.findViewById(R.id.description_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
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
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the track info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted rather than run now because the text just set must
                        // be laid out before the view can scroll to trackInfoScrollY.
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                }
            }

        }
        else if (id == 3) {
            // Without an item there is nothing to fetch; removing the dialog and showing the error
            // are posted to the handler, so they run after this preparation returns.
            if (this.pendingItem == null) {
                if (handler != null) {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio460573.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    };
                    handler.post(r);
                }
                return;
            }

            final AudioItem item = pendingItem;

            // For a live stream whose uri equals lastBadHtml, the earlier lookup returned the
            // empty metadata, so the empty result is shown again without a new fetch.
            if (item.type.isLiveStream()) {
                if (!differsFromLastHtml(item.uri)) {
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata trackInfo) {
                        final TrackInfoTask task = infoTask;
                        // badHtml is the item's uri when the result is the TrackMetadata.empty()
                        // sentinel, and null otherwise; storing it in lastBadHtml lets the next
                        // lookup of that stream be skipped.
                        final String badHtml = trackInfo == TrackMetadata.empty() ? item.uri : null;
                        if (task != null && task != infoTask) {
                            return;
                        }

                        lastBadHtml = badHtml;
                        // The progress dialog is removed before showTrackInfo queues the info
                        // dialog.
                        removeDialog(3);
                        showTrackInfo(item, trackInfo);
                    }
                };
                // Live streams use StreamInfoTask; assets and remote files below use their own
                // task types with the same listener shape.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                infoTask = streamTask;
                streamTask.execute(item.uri);
            }
            else {
                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata trackInfo) {
                        final TrackInfoTask task = infoTask;
                        final String badHtml = trackInfo == TrackMetadata.empty() ? item.uri : null;
                        if (task != null && task != infoTask) {
                            return;
                        }

                        lastBadHtml = badHtml;
                        removeDialog(3);
                        showTrackInfo(item, trackInfo);
                    }
                };
                // Asset example: uri "a.mp3" in folder "F" opens "F/a.mp3"; a null or empty folder
                // leaves the uri as the path, and without a playlist the built-in folder name is
                // used.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String path = item.uri;
                        String folderName = playlist != null ? playlist.folder : "Audio460573/playlist_17";
                        if (folderName != null && !"".equals(folderName)) {
                            path = folderName + "/" + path;
                        }

                        // If openFd fails, the task is dropped, pendingItem cleared, and a posted
                        // runnable removes the progress dialog and shows the error with the item's
                        // uri.
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    String txt = getString(R.string.error_could_not_get_selected_item);
                                    if (item != null) {
                                        txt += "\n" + item.uri;
                                    }
                                    Toast.makeText(Audio460573.this, txt,
                                            Toast.LENGTH_LONG).show();
                                }
                            };
                            handler.post(r);
                        }
                    }
                }
                else {
                    // Anything that is neither a live stream nor an asset is looked up with
                    // RemoteInfoTask, given the uri directly.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, which
     * getShuffleMode and getRepeatMode read from preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem mi = menu.findItem(R.id.shuffle_mode);
            if (mi != null) {
                SubMenu sm = mi.getSubMenu();
                if (sm != null) {
                    int checkId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on;
                    mi = sm.findItem(checkId);
                    if (mi != null) {
                        mi.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem mi = menu.findItem(R.id.repeat_mode);
            if (mi != null) {
                SubMenu sm = mi.getSubMenu();
                if (sm != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // OFF is the starting choice, so any mode not listed in the switch leaves
                    // repeat_mode_off checked.
                    int checkId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK: {
                            checkId = R.id.repeat_mode_single;
                            break;
                        }

                        case ALL_TRACKS: {
                            checkId = R.id.repeat_mode_all;
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    mi = sm.findItem(checkId);
                    if (mi != null) {
                        mi.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set when the framework asks for a retained instance; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the GettingTrackInfo item is written only when
     * present, so a restored null means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        {
            if (pendingItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingItem);
            }
            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            // The scroll position is read from the live view only while the info dialog is
            // showing; otherwise the last stored value is saved.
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
        }

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status expands again, a SAVED
     * status reloads the file with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460573_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services once per start; the START intent carries player type 0. Each receiver is
     * created and registered only when its field is null, and onStop sets the fields back to null,
     * so every start/stop pair registers each receiver exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the service connects, so the controls first show the no-track state and
        // are updated again in onServiceConnected.
        updateControls();
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog work to the handler
     * so it runs on the handler's thread after the caller returns.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata info ) {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            final AudioItem item2 = item;
            final TrackMetadata info2 = info;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null or empty result shows only the item title and an empty shoutcast
                    // section, which onPrepareDialog then hides.
                    if (info2 == null || info2 == TrackMetadata.empty()) {
                        trackInfoTitle = item2.title;

                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");

                        String songName = info2.getSongTitle();
                        // Example: item "Radio X" with song "Song Y" gives "Radio X", two line
                        // separators, then "Song Y"; an empty song title leaves just "Radio X".
                        trackInfoTitle = songName.length() > 0
                                ? item2.title + newline + newline
                                        + info2.getSongTitle()
                                : item2.title;

                        // Five lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        String sc = ""
                                + getString(info2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info2.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info2.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info2.bitrate);
                        trackInfoShoutcast = sc;
                    }

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;

                    // The scroll is reset so a newly fetched dialog starts at the top;
                    // showDialog(2) then calls onPrepareDialog, which reads these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item2.uri);
                }
            };
            this.handler.post(r);
        }
    }

    /**
     * Saves the playlist unless the manager is already saving it, cancels the cache sync, unbinds
     * both services, unregisters the receivers, and clears the cached views so they are looked up
     * again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460573_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound together because onStart always binds them together.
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

        // progressUpdater stops rescheduling itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Each entry's item id carries the list position and its group id carries the action;
     * onContextItemSelected switches on the group: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selection) {
        if (this.playlist != null && this.playlist.isValidIndex(selection)) {
            AudioItem item = this.playlist.getItem(selection);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track info entry is offered only when the item exists; without one the
                // header shows the generic title.
                menu.add(6, selection, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled) {
                if (isCellularPhone()) {  // Only offer ringtones on devices with a phone radio
                    menu.add(1, selection, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, selection, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, selection, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, selection, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override
    public final void onItemClick(int selection) {
        if (selection < 0) {
            return;
        }

        playTrack(selection);
        getEventName();
        String menuAction = getString(R.string.Audio460573_activity_title);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * The position comes from the item id, and -1 goes to the base class. Groups 1–3 start the
     * sound chain: with write-settings access it goes straight to the storage permission,
     * otherwise ensureWriteSettings opens the settings screen first, and onActivityResult
     * continues from there.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selection = item.getItemId();
        if (selection == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (!this.ringtoneMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    ensureStoragePermission(1, selection);
                }
                else {
                    ensureWriteSettings(1, selection);
                }
                break;
            }

            case 2: {
                if (!this.notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    ensureStoragePermission(2, selection);
                }
                else {
                    ensureWriteSettings(2, selection);
                }
                break;
            }

            case 3: {
                if (!this.alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    ensureStoragePermission(3, selection);
                }
                else {
                    ensureWriteSettings(3, selection);
                }
                break;
            }

            case 4: {
                if (!this.shareMenuEnabled) {
                    break;
                }

                // The share intent is built only for an existing item; a missing item or playlist
                // shows a toast instead and nothing is started.
                Intent intent = null;
                if (playlist != null) {
                    AudioItem i = playlist.getItem(selection);
                    if (i != null) {
                        String context = describeItem(i);
                        if (context.length() == 0) {
                            context = getString(R.string.listening_to, AppTheme.getAppName(this, colorScheme));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, context);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem i = playlist.getItem(selection);
                    if (i != null) {
                        // Storing the item before showDialog(3) matters: onPrepareDialog reads
                        // pendingItem to start the lookup.
                        this.pendingItem = i;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // Download the track, then play it
                if (playlist != null) {
                    // Only downloadable, non-live items are downloaded; the play intent wrapped
                    // below runs once the download finishes.
                    AudioItem item2 = playlist.getItem(selection);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(), so
                        // two requests with equal intents are not merged into one PendingIntent.
                        int downloadId = IdGenerator.next();

                        // Construct an Intent to start playing the track after
                        // it's downloaded
                        Playlist currentPlaylist = this.playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", selection);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460573_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }

                        // The nested PendingIntent lets the service reload the saved playlist file
                        // before playing the index carried in TRACK_INDEX.
                        Intent loadIntent =
                                Audio460573_PlaylistManager.createLoadIntent(
                                this, "Audio460573_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent intent = PendingIntent.getService(this, downloadId,
                                        playIntent, 0);
                        if (intent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent carries the uri, the autoplay flag and the PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, true, intent);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }

                        getEventName();
                        String menuAction =
                                getString(R.string.Audio460573_activity_title);
                    }
                }
                break;
            }

            // Queues a download with autoplay off, again either directly or through a service
            // intent.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(selection);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else  {
                            cacheService.queueDownload(item2.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling works only while the cache service is bound.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(selection);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            // Both groups just play the selected track.
            case 14:
            case 15: {
                playTrack(selection);
                getEventName();
                String menuAction =
                        getString(R.string.Audio460573_activity_title);
                break;
            }

            // Pause and stop (group 17) act only when the service is on this playlist and the
            // selection is its current track; other rows do nothing.
            case 16: {
                if (this.audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (this.audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // For the current track, playback is rewound to 0 and its cached size reset; for any
            // other row only the size is reset, and only when the cache is bound. The list is
            // redrawn only if one of these happened.
            case 18: {
                if (this.audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(selection), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(selection), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(selection);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.deleteCache(item2.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // True is returned for every group handled above, even when its menu switch was off and
        // nothing was done.
        return true;
    }

    /**
     * Creates the adapter on the first call, with this activity as its context-menu and click
     * listener, and later only swaps in the new playlist; then scrolls back to the saved position
     * and handles any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460573);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
            if (ad != null) {
                ad.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Returning before the autoplay step leaves autoPlayTrack set, so onServiceConnected can
        // use it once the service arrives.
        if (playlist == null || audioService == null) {
            return;
        }

        // The track plays only when the service is stopped, or paused on another playlist, so a
        // track already playing, or paused on this list, is not interrupted. autoPlayTrack is
        // cleared even when nothing was played.
        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingAutoPlay) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
        }

        pendingAutoPlay = false;
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.action.SAVE", null, this,
                    Audio460573_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460573_playlist.json");
        Audio460573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An empty playlist carrying the name and current modes is set as the manager's current
     * playlist, and the resource array ids tell the manager where the tracks are.
     * SAVE_AFTER_EXPANDING is true, and the PLAYLIST_EXPANDED broadcast later stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio460573_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460573/playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460573_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460573_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460573_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460573_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460573_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460573_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Remember to start the animation once the menu has been created
        boolean waitForMenu = refreshItem == null;
        // With the item present the action view expands now and refreshing is cleared; without it,
        // refreshing stays true until onCreateOptionsMenu starts the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        if (waitForMenu) {
            refreshing = true;
        }
        else {
            refreshing = false;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears refreshing, so a later menu
     * creation will not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A missing key yields the OFF default, so mode is null only when sp is null; valueOf throws
     * IllegalArgumentException for a stored string that is not a RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Preference first, then the playlist, then the service, then OFF; the fallbacks run only when
     * readRepeatPref returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, 0 when it was never saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int i = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0. With a playlist, its player state name and current index are saved too, and commit writes
     * them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == RecyclerView.NO_POSITION) {
            i = 0;
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putInt("listIndex", i);

                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * False unless both the service and a playlist exist and the service's playlist is the same
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null) {
            if (this.playlist != null) {
                return this.playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * The seek bar is looked up again on each call because onStop sets it to null. With the
     * service on this playlist, the bar, the times, the title and the buttons follow the service;
     * otherwise everything is reset to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached yet, or
                // the current title is missing or is the no_track text.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getCurrentPosition();
                // -1 means no position; the bar goes to 0 and the text to "0:00". Example: a
                // duration of 185000 ms sets the maximum to 185000, and the text comes from
                // TimeFormatter.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int maxPosition = audioService.getDuration();
                if (maxPosition != -1) {
                    setTotalTimeText(TimeFormatter.format(maxPosition));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // While playing, progressUpdater is scheduled one second later and keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; progress set by code would otherwise seek the service
                    // back to its own position.
                    if (!fromUser) {
                        return;
                    }

                    if (audioService != null) {
                        // The service seeks only while it is still on this playlist, but the time
                        // text follows the drag either way.
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String timeText = TimeFormatter.format(progress);
                        setCurrentTimeText(timeText);
                    }
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stops any blinking left over from a pause, so the time text stays visible.
            resetTimeDisplay();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows the current time if blinkOn is true and hides it otherwise, then flips the
     * flag; started while paused and stopped by resetTimeDisplay or onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position to the bar and the time text, and reschedules itself every 1000
     * ms while the service is playing; a null service or seek bar ends the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio460573.this.audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = Audio460573.this.audioService.getCurrentPosition();
            if (position != -1) {
                Audio460573.this.seekBar.setProgress(position);

                String timeText = TimeFormatter.format(position);
                setCurrentTimeText(timeText);
            }
            else {
                // A -1 position still goes to setProgress, while the text shows "0:00".
                Audio460573.this.seekBar.setProgress(position);
                Audio460573.this.setCurrentTimeText("0:00");
            }

            if (Audio460573.this.audioService.isPlaying()) {
                Audio460573.this.seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Stores the service taken from the binder's serviceRef, refreshes the controls, and starts
     * blinking if this playlist is paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            Audio460573.this.audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            Audio460573.this.updateControls();

            if (Audio460573.this.audioService != null && isPlayingThisPlaylist()
                    && Audio460573.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio460573.this.blinkTimer != null) {
                    Audio460573.this.blinkTimer.start();
                }
            }

            if (Audio460573.this.playlist != null && Audio460573.this.audioService != null) {
                // If the service already holds a non-empty playlist that is the same one, its
                // instance is adopted so both share one current index and state. If it holds none
                // or an empty one, it is given this playlist. A different non-empty playlist is
                // left alone.
                Playlist p = Audio460573.this.audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (Audio460573.this.playlist.isSamePlaylist(p)) {
                        Audio460573.this.playlist = p;
                        Audio460573.this.audioService.startPosition = 0;
                        Audio460573.this.audioService.setAutoPlay(false);

                        PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
                        if (ad != null) {
                            ad.setPlaylist(p);
                        }
                    }
                }
                else {
                    Audio460573.this.audioService.setPlaylist(Audio460573.this.playlist);
                    Audio460573.this.audioService.startPosition = 0;
                    Audio460573.this.audioService.setAutoPlay(false);
                }

                // As in refreshList, the requested track plays only when the service is stopped, or
                // paused on another playlist.
                if (Audio460573.this.autoPlayTrack >= 0) {
                    // Same rule as refreshList: the track plays only if the service is stopped or
                    // paused on another playlist. pendingAutoPlay plays track 0 here without that
                    // check.
                    if (Audio460573.this.audioService.isStopped() || (Audio460573.this.audioService.isPaused()
                            && !Audio460573.this.playlist.isSamePlaylist(Audio460573.this.audioService.getPlaylist()))) {
                        playTrack(Audio460573.this.autoPlayTrack);
                    }
                    Audio460573.this.autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons use the modes from preferences, which may now fall back to the service's
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Calls switchCache and then mergeAndDelete before starting CacheSyncTask, so the sync reads
     * cache state after both have run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            Audio460573.this.cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            Audio460573.this.cacheService.switchCache("audio_cache.dat");
            Audio460573.this.cacheService.mergeAndDelete("Audio460573_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460573.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the observer are cleared here; cacheService itself is not set to
            // null.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Only acts once currentTimeView has been looked up; until then blinkTimer keeps running.
     */
    private void resetTimeDisplay() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The playlist's current index is set before the item check, so it changes even when no item
     * is found and nothing plays.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is read from the adapter; without an adapter or an item at that position, the
        // method returns.
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(playlistIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service gets this playlist and a start position of 0, and the PLAY intent
            // carries the index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlistIndex);

            startService(intent);

            // Clearing the cached view makes setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; the connection callback
            // then refreshes the controls instead of updateControls here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service is on
     * this playlist, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is bound and playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // The state string is turned into a PlaybackState by valueOf, which throws for a
                // string that is not a constant name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button at once and resets the time to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeDisplay();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        resetTimeDisplay();

                        // A shown title is cleared on stop, while the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing runs the full updateControls, which restarts the progress updates.
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        resetTimeDisplay();
                        break;
                    }

                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayButtons(false);
                        if (Audio460573.this.blinkTimer != null) {
                            Audio460573.this.blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The list is redrawn after every state change so its rows follow the new state.
                RecyclerView.Adapter rv = recyclerView.getAdapter();
                if (rv != null) {
                    rv.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title is
                // shown, the title is blanked instead, matching the Stopped branch.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title slot.
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; neither branch
     * does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The same listener serves both buttons, so it must tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String msg,
            DialogInterface.OnClickListener listener,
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
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a phone. Then SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int selection, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(selection)) {
            item = playlist.getItem(selection);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws. setAsSound is only
     * ever called with those three.
     */
    private String soundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(id);
    }

    /**
     * Example with lastBadHtml "u1": "u1" gives false, "u2" gives true, and a null uri gives
     * false.
     */
    private boolean differsFromLastHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the file at
     * the service's item path must exist.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * statusText is updated even when no title view is found, so saved state keeps the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands newPlaylist to the service and copies its player state, keeping the service's current
     * track selected in the new list. If the service has no playlist, the new one is handed over
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison.
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist first, so matches compares the
                // service's list with the new one; a match skips the index carry-over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service on a different playlist keeps its own, and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is playing selected in the new playlist.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the item is searched in the new list, first as an item, then by
                    // uri; -1 leaves the new list's index unchanged.
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the shown one, a
     * missing saved one starts an expansion, and expansion errors stop the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service exists and has either no
                // playlist or this same one.
                boolean isPlayingPlaylist = (audioService == null)
                        || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list takes the saved modes, so the preferences win over whatever
                    // the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Restore the saved shuffle and repeat modes
                    updateShuffleIcon(getShuffleMode());
                    // The merged playlist is saved straight after the icons are updated; onStop
                    // skips its own save while the manager is busy saving.
                    updateRepeatIcon(getRepeatMode());

                    // Save the merged playlist
                    savePlaylist();

                    // When the service was on this playlist, it now gets the new instance with a
                    // start position of 0.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // If the service is paused on this playlist, the time starts blinking
                            // again.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (Audio460573.this.blinkTimer != null) {
                                    Audio460573.this.blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or rejected saved playlist falls back to building it from the
                // resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded playlist: false without a service, true when the
                // service has no playlist or the same one. The expanded list is not saved here.
                boolean isPlayingPlaylist = (audioService == null)
                        ? false
                        : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio460573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Restore the saved shuffle and repeat modes
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; a status string that is not a PlaylistStatus
                // name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                        }
                    }
                }
            }
        }
    }

    /**
     * A color of -1 keeps the bar colour; the scheme always goes on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int color, int scheme) {
        if (color != -1) {
            barColor = color;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(barColor);
            }
        }

        applyThemeColors(scheme);
    }

    /**
     * With scheme -1 the active colour is the toolbar theme's text colour, otherwise the scheme
     * value itself. The inactive colour is a secondary colour derived from it when the theme
     * attribute exists, otherwise the same colour.
     */
    private void applyThemeColors(int scheme) {
        if (scheme == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            activeColor = scheme;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        {
            // Buttons and texts get the active colour; the shuffle and repeat indicators start
            // inactive until updateShuffleIcon and updateRepeatIcon tint them for the current
            // modes.
            ImageView v = (ImageView) findViewById(R.id.play);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.track_title);
            if (v != null) {
                v.setTextColor(activeColor);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.time_current);
            if (v != null) {
                v.setTextColor(activeColor);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.prev);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.next);
            if (v != null) {
                v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
            if (v != null) {
                v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
            if (v != null) {
                v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.time_total);
            if (v != null) {
                v.setTextColor(activeColor);
            }
        }
    }

    /**
     * The view is found once and cached; nothing happens while it is missing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The shown playlist is reshuffled when shuffle turns on. The service's list gets the same
     * mode and is shuffled only if its order differs from ours, or there is no list of ours to
     * compare. The mode is saved as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serverPlaylist = null;
        if (this.audioService != null) {
            serverPlaylist = this.audioService.getPlaylist();
        }
        if (serverPlaylist != null) {
            serverPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (this.playlist != null)
                        ? !serverPlaylist.hasSameOrder(this.playlist)
                        : true;

                // Shuffle the server's list unless it already has our order
                if (needsShuffle) {
                    // Leaving a list that already has our order unshuffled keeps the service's
                    // sequence and the shown one the same.
                    serverPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // The menu path passes null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive colour; SHUFFLE keeps the
     * current drawable and uses the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                color = inactiveColor;
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            }

            case SHUFFLE: {
                color = activeColor;
                break;
            }

            default: {
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service, the playlist, the icon and the REPEAT_MODE preference are all updated, so
     * getRepeatMode returns the new mode from preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable;
     * only OFF uses the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case ONE_TRACK: {
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            }

            case ALL_TRACKS: {
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            }

            case OFF: {
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            default: {
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds "title (album, artist, year)" from the parts present. Example: "T" with album "A",
     * artist "R" and year "Y" gives "T (A, R, Y)"; with no album, "T (R, Y)"; with only a year, "T
     * (Y)"; with none, "T". Remote items get " " and the uri added. Without a title the uri alone
     * is used, and the result is always wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String context = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String albumName = item.album;
            String albumArtist = item.artist;
            String year = item.year;
            boolean hasAlbumName = albumName!= null && albumName.length() > 0;
            boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
            boolean hasDate = year != null && year.length() > 0;
            if (hasAlbumName || hasAlbumArtist || hasDate ) {
                context = item.title + " ";
                String context2 = "(";
                if (!hasAlbumName) {
                    if (hasAlbumArtist) {
                        context2 += albumArtist;
                        if (hasDate) {
                            context2 += ", " + year;
                        }
                    }
                    else if (hasDate) {
                        context2 += year;
                    }
                }
                else {
                    context2 += albumName;
                    if (hasAlbumArtist) {
                        context2 += ", " + albumArtist;
                        if (hasDate) {
                            context2 += ", " + year;
                        }
                    }
                    else if (hasDate) {
                        context2 += ", " + year;
                    }
                }
                context2 += ")";
                context += context2;
            }
            else {
                context = item.title;
            }

            if (item.isRemote()) {
                if (context.length() > 0) {
                    context += " ";
                }
                context += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            context = item.uri;
        }

        context = getString(R.string.listening_to, context);
        return context;
    }

    /**
     * Empty or null messages are ignored.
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
     * The request is stored first. With the permission granted it runs at once (1 ringtone, 2
     * notification, 3 alarm) and the stored values are cleared. Otherwise the permission is
     * requested with the sound type as request code, after a rationale dialog when the system asks
     * for one.
     */
    private void ensureStoragePermission(int type, int selection) {
        // Save the current request for later use if we end up prompting
        this.pendingSoundType = type;
        this.pendingTrackIndex = selection;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1: {
                    setAsSound(selection, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(selection, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(selection, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            this.pendingSoundType = -1;
            this.pendingTrackIndex = -1;
        }
        else {
            boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (explain) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingSoundType doubles as the request code, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio460573.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            }

                            // The negative case falls through into default, so declining clears
                            // the stored request like any other button.
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50; any other
     * button or a cancel clears the stored request.
     */
    private void ensureWriteSettings(int type, int selection) {
        // Save the current request for later use if we end up prompting
        this.pendingSoundType = type;
        this.pendingTrackIndex = selection;

        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                    }
                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * Before Android M no runtime check exists, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * For request 50 the outcome is read from canWriteSettings, not from resultCode. With access
     * granted and a request stored, the chain continues to the storage permission; without access
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                        ensureStoragePermission(this.pendingSoundType, this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingSoundType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type from ensureStoragePermission. The sound is set only if
     * the first result is a grant; an empty result array does nothing. The stored request is
     * cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The play button sends the playlist's current index, or 0 without a playlist. Prev and next
     * go to the service when it is on this playlist; otherwise they only move the local current
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    String menuAction =
                            getString(R.string.Audio460573_activity_title);
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                break;
            }

            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Without a TelephonyManager the device is counted as a phone.
     */
    private boolean isCellularPhone() {
        boolean cellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // If it's a tablet without a phone radio, the phone type will be
            // PHONE_TYPE_NONE.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                cellular = false;
            }
        }

        return cellular;
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the playback
     * state, in the background; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460573 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean useExternalCache = CacheSettings.isCacheEnabled();
                boolean isAutoQueueingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only use the AudioService track if the playlist it's
                    // running is the same one this has.
                    Playlist trackPlaylist = activity.audioService.getPlaylist();
                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() stands in as the current item.
                    boolean isForCurrentPlaylist =
                            activity.playlist.isSamePlaylist(trackPlaylist);
                    AudioItem current;
                    if (isForCurrentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Cancellation is checked before each item, so onStop stops the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String from = item.uri;
                        boolean isCurrent =
                                item.isSameAs(current);
                        if (activity.cacheService.hasCacheItem(from)) {
                            CacheItem ci = activity.cacheService.getCacheItem(from);
                            // An entry marked downloaded whose file is gone, or checked while the
                            // external cache is off, loses its downloaded flag. A DOWNLOADED entry
                            // without the flag gets it when the file exists, otherwise its state
                            // goes back to NONE.
                            if (ci.downloaded) {
                                boolean exists = useExternalCache
                                        && activity.isCachedFileAvailable(ci.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(from, false);
                                    updated = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = useExternalCache
                                        && activity.isCachedFileAvailable(ci.fileName);
                                if (exists) {
                                    activity.cacheService.setItemDownloaded(from, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // state holds the value read before the updates above, so the branches
                            // below use the entry's original state.
                            CacheItem.CacheState state = ci.state;

                            // With auto-download on, QUEUED entries for downloadable, non-live
                            // items are queued again. PLAYING or STREAMING entries become STOPPED
                            // unless they are this list's current track.
                            if (isAutoQueueingEnabled &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)) {
                                // Unless this track is playing in the current list, change
                                // its cached state.
                                if (!isForCurrentPlaylist || !isCurrent) {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isForCurrentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(from,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(from,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded flags are reconciled; continue skips
                    // updated for entries that needed no change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String from = item.uri;
                        if (activity.cacheService.hasCacheItem(from)) {
                            CacheItem ci = activity.cacheService.getCacheItem(from);
                            if (ci.downloaded) {
                                boolean exists = useExternalCache
                                        && activity.isCachedFileAvailable(ci.fileName);
                                if (!exists) {
                                    activity.cacheService.setItemDownloaded(from, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = useExternalCache
                                        && activity.isCachedFileAvailable(ci.fileName);
                                if (exists) {
                                    activity.cacheService.setItemDownloaded(from, true);
                                } else {
                                    activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updatedResult) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!this.isCancelled() && updatedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The manager loads the named file if it is not older than maxAgeMillis and answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460573.PlaylistManager.action.LOAD", null, this,
                    Audio460573_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460573_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
}
