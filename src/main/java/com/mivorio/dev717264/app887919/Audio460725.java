/*
 * Drives one playlist screen: a RecyclerView of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar. Playback runs in a bound AudioService and downloaded
 * copies in a bound AudioCacheService. The playlist either comes straight from resource arrays or,
 * when Playlist.isExpandable says so, is loaded or expanded by Audio460725_PlaylistManager, which
 * leaves the result in a static current-playlist slot and announces it by local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop saves
 * the playlist, cancels the cache sync, unbinds and unregisters. Long-pressing a row leads either
 * to a track-info lookup shown through dialog 3 then dialog 2, or to a permission chain that ends
 * in SetRingtoneService.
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

public class Audio460725 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Scrolls the list and reports its first fully visible row; saveListPosition and
     * restoreListPosition use it to keep the scroll position across pauses and playlist reloads.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Theme id, -1 until onCreate resolves it through AppTheme; it is later passed to
     * AppTheme.getAppName to build the fallback share text when no track is known.
     */
    int defaultTheme = -1;
    /**
     * Background metadata lookup behind the progress dialog (id 3). It is cancelled when that
     * dialog is cancelled or the activity is destroyed, and set back to null once a result has
     * been shown, so a non-null value means a lookup is still in flight.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the track-info dialog (id 2), inflated once in onCreateDialog;
     * onPrepareDialog fills its rows and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Refresh action item, kept only while refreshNeeded is true. While it is null,
     * stopRefreshProgress cannot expand it and instead leaves progressWhenReady set, so
     * onCreateOptionsMenu does the expansion later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and several branches compare it with the no_track string to decide
     * whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist is expandable,
     * and restored from the saved state under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist that the manager service must load or expand;
     * decides whether onRestart and onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * then repeats stopRefreshProgress, which clears it again once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Request to start track 0 once both the playlist and the service are available; refreshList
     * and onServiceConnected honour it only when no autoPlayTrack is pending, and then clear it.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm,
     * matching the context-menu group ids, and -1 when nothing is pending. It also serves as the
     * request code sent to requestPermissions from the rationale dialog.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position that the pending ringtone request applies to, -1 when none. Both pending
     * fields are cleared together on each path that completes or abandons the request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Cache reconciliation started from cacheConnection; onStop cancels it, and its loop checks
     * for cancellation between items.
     */
    private Audio460725.CacheSyncTask cacheTask;
    /**
     * Player type preference, reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private Audio460725.AudioServiceReceiver audioServiceReceiver;
    private Audio460725.SetRingtoneReceiver ringtoneReceiver;
    private Audio460725.PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls and text, replaced in onCreate by applyThemeColors; the initial
     * value only remains when no toolbar_theme attribute is found.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; derived from primaryColor by
     * ThemeUtils.getSecondaryColor, or equal to primaryColor when no toolbar theme is set.
     */
    private int secondaryColor = -536870913;
    /**
     * Bound playback service, set in onServiceConnected and nulled only in onDestroy; because
     * binding is asynchronous, callers test it for null before using it.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Bound cache service; while it is null, download, queue and delete requests are sent as
     * startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean bindingRequested = false;
    /**
     * showShareAction decides whether the share action is shown or removed; the other four flags
     * gate both adding their context-menu entry and acting on it when selected.
     */
    private boolean showShareAction = true;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Phase of the current-time blink; the blinker flips it on each tick to alternate VISIBLE and
     * INVISIBLE.
     */
    private boolean blinkVisible = false;
    private static boolean sessionStarted = true;
    /**
     * Static, so one gate is shared by every instance of this screen within the process;
     * shouldShowAds asks it whether ads may be shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private int backgroundColor;
    /**
     * Created when the activity is constructed, so it posts to the main thread; dialog changes
     * requested from lookup callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track-info description, captured while the dialog is showing and
     * reapplied after onPrepareDialog fills the text; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track-info dialog. They live in fields rather than only in the dialog,
     * so onSaveInstanceState can store them and the dialog can be rebuilt with the same content
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared once a result or
     * failure is shown. A non-null value at recreation makes onCreate request a playlist load with
     * max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Stream uri for which metadata is not fetched again; isNewHtml compares against it, and it is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown; cleared by its OK button and by cancel, and saved so
     * onCreate can also pick max age 0 for the playlist load.
     */
    boolean showingTrackInfo;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is reset to -1 once consumed by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * "mounted" is the string value of Environment.MEDIA_MOUNTED; any other state, read-only
     * mounts included, counts as unavailable for saving a ringtone.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Builds the screen in a fixed order: controls and list views first, then saved state, then
     * the playlist source, because setTrackTitle and refreshList both need the views to exist. The
     * playlist path splits three ways: a manager request already running is left to finish, an
     * expandable list is requested from the manager, and a plain list is built synchronously from
     * resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio460725_activity_title);
        // The music_controls stub is inflated in place; with NO_ID the inflated root keeps
        // whatever id its own layout gives it rather than taking one from the stub. A null result
        // hides the stub.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when still null, since updatePlayPauseButtons also caches
        // them; each control found gets this activity as click listener, and onClick dispatches on
        // the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is dereferenced without a null check here and in later list refreshes, so
        // the content layout must contain it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // defaultTheme starts at -1, so the theme id is resolved once per instance.
        if (this.defaultTheme == -1) {
            this.defaultTheme = AppTheme.getThemeId(this);
        }

        // Becomes true when the saved state held a track whose info was still being fetched;
        // together with showingTrackInfo it lowers the playlist max age to 0 below.
        boolean needGettingTrackInfo = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState; the keys
        // must stay identical to the ones written there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                needGettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed back into the title view straight away, before any
            // service has bound.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only when there is no saved state, so a rotation does not start
        // the auto-play track a second time.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrack = false;
        // If the manager is already loading or expanding, no second request is sent; the result is
        // expected through PlaylistManagerReceiver.
        if (Audio460725_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460725_track_types, R.array.Audio460725_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // While an expansion is running the refresh item is put into its expanded state, or
            // flagged for onCreateOptionsMenu when the menu does not exist yet.
            if (Audio460725_PlaylistManager.isExpanding(this)) {
                this.stopRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio460725_track_types, R.array.Audio460725_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours, the usual max age for the saved playlist file; when the
                // track-info dialog was showing or a lookup was pending, 0 is passed instead.
                long maxAgeMillis = !this.showingTrackInfo && !needGettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable case: the playlist is built directly from the four resource
                // arrays with the persisted shuffle and repeat modes and this class as owner, and
                // the adapter is attached immediately, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460725/playlist_161";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio460725_track_files, R.array.Audio460725_track_titles, R.array.Audio460725_track_descriptions, R.array.Audio460725_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into the contentAdLayout container; reloadAds repeats this call.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the toolbar theme's text colour rather than an
        // explicit colour.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back from being stopped: for an expandable playlist, ads are refreshed and the manager's
     * last recorded status decides what follows. EXPANDED triggers a new expansion, SAVED a load
     * with a 24-hour max age, and any other status leaves things alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460725_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Creates the two managed dialogs used for track info. Id 3 is the indeterminate progress
     * shown while metadata is fetched; id 2 shows the result. The OK button and cancel of dialog 2
     * both clear showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio460725.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio460725.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, drops the pending item and
                // removes the managed dialog rather than only dismissing it; without a running
                // task the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio460725.this.trackInfoTask != null) {
                            Audio460725.this.trackInfoTask.cancel(true);
                            Audio460725.this.trackInfoTask = null;
                            Audio460725.this.trackInfoItem = null;
                            Audio460725.this.removeDialog(3);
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
     * Called each time a managed dialog is shown, so dialog 2 is refilled from the trackInfo
     * fields and dialog 3 starts a new lookup on every showing, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fields are filled only while showingTrackInfo is true. Each optional field hides
                // its heading, divider and text together when its value is null or empty, so the
                // dialog shows no empty sections.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new description text has gone through layout.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio460725.this.trackInfoScrollY);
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

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 doubles as the trigger for a lookup: whichever item is in trackInfoItem is
            // fetched here. Live streams use StreamInfoTask and showTrackInfo; other items use an
            // asset or remote task whose listener fills artist, album and year and then swaps
            // dialog 3 for dialog 2.
            case 3:
                final AudioItem pendingItem = this.trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A stream uri equal to lastBadHtml is not queried; the dialog is shown
                        // straight away with empty metadata.
                        if (isNewHtml(pendingItem.uri)) {
                            this.trackInfoItem = pendingItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    Audio460725.this.showTrackInfo(pendingItem, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            this.showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = pendingItem;
                        TrackInfoTask.Listener listener1 = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // The listener copies the metadata, removes the progress dialog
                                // and clears the task before showing dialog 2, so the cancel
                                // handler of dialog 3 finds no task left. A missing or empty song
                                // title falls back to the playlist item's title, and
                                // trackInfoShoutcast is emptied so that section stays hidden.
                                final String title = metadata.getSongTitle();
                                final String artist = metadata.artist;
                                final String album = metadata.album;
                                final String year = metadata.year;
                                Audio460725.this.removeDialog(3);
                                Audio460725.this.trackInfoTask = null;
                                Audio460725.this.trackInfoItem = null;
                                Audio460725.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                Audio460725.this.trackInfoArtist = artist;
                                Audio460725.this.trackInfoAlbum = album;
                                Audio460725.this.trackInfoYear = year;
                                Audio460725.this.trackInfoShoutcast = "";
                                Audio460725.this.trackInfoDescription = pendingItem.description;
                                Audio460725.this.trackInfoScrollY = 0;
                                Audio460725.this.showingTrackInfo = true;
                                Audio460725.this.showDialog(2);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task2 = new AssetInfoTask(listener1);
                            this.trackInfoTask = task2;

                            try {
                                String url = pendingItem.uri;
                                // The asset path is folder + "/" + uri, with the folder taken from
                                // the playlist or, without one, the default
                                // "Audio460725/playlist_161"; a null or empty folder leaves the
                                // uri as the path. Example: folder "music" and uri "a.mp3" give
                                // "music/a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : "Audio460725/playlist_161";
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                                task2.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio460725.this.showTrackInfo(pendingItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are handed to RemoteInfoTask with their
                            // uri.
                            RemoteInfoTask task1 = new RemoteInfoTask(listener1);
                            this.trackInfoTask = task1;
                            task1.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio460725.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns false for a null uri and for the one stored in lastBadHtml; while lastBadHtml is
     * null every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Expands the refresh item's action view. When the menu item does not exist yet the request is
     * remembered in progressWhenReady and replayed from onCreateOptionsMenu.
     */
    private void stopRefreshProgress() {
        boolean waiting = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            waiting = false;
        }

        this.progressWhenReady = waiting;
    }

    /**
     * Collapses the refresh action view if it exists and always drops the pending request, so a
     * menu created later shows no expanded refresh item.
     */
    private void stopRefreshProgressFor() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Resolves the two tint colours and applies them. With color -1 the primary colour is the
     * toolbar theme's text colour, or stays unchanged when no toolbar_theme attribute is set;
     * otherwise the given colour is used. The secondary colour is derived from the primary through
     * the same theme and equals it without one. Play, pause, previous, next and the three text
     * labels take the primary colour; shuffle and repeat take the secondary one until their update
     * methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        title = (TextView)this.findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        playIcon = (ImageView)this.findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (playIcon != null) {
            playIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (playIcon != null) {
            playIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView)this.findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

    }

    /**
     * A background of -1 leaves the controls' background as it is, while primaryColor is passed on
     * unchanged, so -1 there again means the theme colour.
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio460725_activity_title);
    }

    /**
     * Ad visibility is decided by the static adGate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * No TelephonyManager counts as having phone service. Devices without telephony report
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the submenu item matching the current modes each time the menu opens, so the checks
     * follow changes made through the indicator buttons. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                shuffleItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu repeatSubMenu = shuffleItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                shuffleItem = repeatSubMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is either forced into the action bar with its icon or removed. The refresh
     * item is kept and remembered only when refreshNeeded; a progress request made before the menu
     * existed is applied now. Otherwise the field is nulled, so later progress requests are only
     * flagged.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.stopRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true for items handled here and otherwise defers to the base class. Repeat items
     * count as handled only when a playlist exists; the shuffle items leave handled false, so
     * after changing the mode they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before asking for a new expansion, so refreshList
                // can restore it when the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getString(R.string.Audio460725_activity_title);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text, ignoring the no_track text and
            // adding the item's uri after a space for remote items. Without a prepared service it
            // uses the playlist's current item; with neither it shares the listening_to text built
            // from the app name.
            case R.id.share:
                handled = true;
                String listeningText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String listeningItem = this.audioService.getNowPlayingText();
                    if (listeningItem != null && listeningItem.length() > 0 && !listeningItem.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, listeningItem);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }

                        listeningText = listeningText + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.getListeningText(this.playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.defaultTheme));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes through startService with the service's own stop action, the same way the
            // stop control does.
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reconnects the screen each time it becomes visible: rereads the player type, binds the
     * playback and cache services in one guarded step, registers the three local receivers that
     * onStop removed, and refreshes the controls from whatever is known so far. Binding is
     * asynchronous, so onServiceConnected refreshes the controls again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // bindingRequested blocks a second bindService while the first connection is still
        // pending. onStop resets both flags after unbinding.
        if (!this.serviceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both bindings are created
            // together; onStop unbinds both whenever either flag is set.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while null, and onStop nulls it after unregistering, so
        // repeated onStart calls do not register a second copy.
        if (this.audioServiceReceiver == null) {
            // Playback service broadcasts for state, now-playing text, position, track change and
            // error; AudioServiceReceiver acts on them only while the service plays this screen's
            // playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio460725.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio460725.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Playlist manager broadcasts for load, failed load, save, expansion and error;
            // PlaylistManagerReceiver turns them into playlist swaps and refresh-item changes.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio460725.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackControls();
    }

    /**
     * Undoes onStart. The playlist is saved only when it is expandable and the manager is neither
     * saving nor expanding. Unbinding happens when bound or while a bind is still pending, and
     * both flags are reset so the next onStart binds again. Cached playback views are dropped so
     * they are looked up afresh, and the refresh item is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio460725_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindingRequested) {
            this.unbindService(this.serviceConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping titleView makes the next updatePlaybackControls rewrite the title from the
        // service's now-playing text.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgressFor();
    }

    /**
     * Cancels any metadata lookup and stops the blinker before the base class tears the activity
     * down; the service reference is dropped here rather than in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the list scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Writes the keys onCreate reads. The track being looked up is stored only when non-null, and
     * the info dialog's scroll offset only while that dialog is showing; otherwise the key is
     * absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Receives the outcome of requestPermissions, whose request code is the pending request type
     * from ensureStoragePermission. After the switch the pending request is cleared for every
     * code, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted; only an explicit grant
                // proceeds. Request code 3 (alarm) maps to ringtone type 4, the value
                // getRingtoneTypeName expects; codes 1 and 2 map to themselves.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by ensureWriteSettingsPermission. The
     * result code is not consulted; the permission is checked again, and when granted with a
     * request still pending the chain moves on to the storage permission, otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed, so
     * the write-settings confirmation only appears on M and later.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the service is bound and its playlist is the same playlist as this screen's; it
     * does not check whether anything is playing. Most playback UI updates and service commands
     * are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Starts a track through the service. The playlist index moves first, even without a service.
     * Playback starts only when the adapter has an item at that index and the service is bound:
     * the service gets this playlist with start position 0 and auto-play off, then a play intent
     * carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes the next control refresh take the title from the service.
            this.titleView = null;
            // If the connection is gone, the same play intent is used to bind again and the
            // controls refresh from onServiceConnected; otherwise they refresh now.
            if (!this.serviceBound) {
                this.bindingRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackControls();
            }
        }

    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop send service intents and do
     * nothing while no service is bound. Previous and next go to the service when it plays this
     * playlist; otherwise they only move the local playlist's index and redraw the list, or toast
     * when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The play intent carries the playlist's current index, or 0 without a
                    // playlist.
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getString(R.string.Audio460725_activity_title);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isCurrentPlaylistPlaying()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isCurrentPlaylistPlaying()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL turns shuffle off.
                    Playlist.ShuffleMode current = this.getShuffleMode();
                    if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                    }
                }
            }
        }

    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the mode name and shows the optional message. Choosing SHUFFLE
     * reshuffles the local list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        // The service's list gets the mode as well, but is reshuffled only when there is no local
        // list or hasSameOrder is false for it.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (this.playlist != null && serviceList.hasSameOrder(this.playlist)) {
                    sameList = true;
                }

                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE with commit, which writes
        // synchronously; loadShuffleMode parses the name back with valueOf.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The stored preference wins. loadShuffleMode returns null only when getPrefs yields null, and
     * only then do the playlist's mode, the service's mode and finally SEQUENTIAL apply, in that
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same pattern as setShuffleMode without any reordering: service first, then the local
     * playlist, the indicator, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Resolution mirrors getShuffleMode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Redraws both indicators from the resolved modes; called after a playlist swap and after the
     * service connects.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Row taps play that position; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEvent();
            this.getString(R.string.Audio460725_activity_title);
        }
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back. Nothing is added for an
     * invalid position; the track-info entry needs a non-null item, and the ringtone entry also
     * needs a device with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneMenu && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Routes context actions by group id, with the row position as item id; -1 and unknown groups
     * go to the base class. Groups 1 to 3 start the permission chain for ringtone, notification or
     * alarm, 4 shares, 6 opens track info, and 11 to 19 drive downloads, playback and the cache
     * for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch(item.getGroupId()) {
            case 1:
                // When settings can already be written, the chain goes straight to the storage
                // permission; otherwise it starts with the write-settings confirmation, whose
                // result arrives in onActivityResult.
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, position);
                    } else {
                        this.ensureWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, position);
                    } else {
                        this.ensureWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, position);
                    } else {
                        this.ensureWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.showShareMenu) {
                    // errorText 0 means no error; at most one of the error toast and the share
                    // intent is produced.
                    int errorText = 0;
                    if (this.playlist != null) {
                        AudioItem listeningItem = this.playlist.getItem(position);
                        if (listeningItem != null) {
                            String listeningText = this.getListeningText(listeningItem);
                            if (listeningText.length() == 0) {
                                listeningText = this.getString(R.string.listening_to, AppTheme.getAppName(this, this.defaultTheme));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningText);
                        } else {
                            errorText = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorText = R.string.error_no_playlist;
                    }

                    if (errorText != 0) {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(position);
                    if (item1 != null) {
                        // Remembers the item and shows the progress dialog; the lookup itself
                        // starts in onPrepareDialog.
                        this.trackInfoItem = item1;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Download-then-play, only for downloadable items that are not live
                        // streams. A PendingIntent that plays this position is handed to the cache
                        // service, or to a DOWNLOAD start intent when it is not bound, along with
                        // the playlist id, manager prefix, optional title and a nested
                        // PendingIntent that reloads the saved playlist.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate IdGenerator ids serve as PendingIntent request codes, so
                            // PendingIntents built from equal intents at different times stay
                            // distinct.
                            int code = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460725_PlaylistManager.getPrefsPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio460725_PlaylistManager.createLoadIntent(this, "Audio460725_playlist.json");
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, code, intent, 0);
                            if (pi != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pi);
                                    this.startService(intent);
                                }

                                getAnalyticsEvent();
                                this.getString(R.string.Audio460725_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Queues a download without auto-play, through the bound service or
                        // through a DOWNLOAD start intent.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it this action does
                // nothing.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(position);
                getAnalyticsEvent();
                this.getString(R.string.Audio460725_activity_title);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the service's
                // playlist and that playlist is this one; for any other row they are ignored.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentForPause = true;
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        isCurrentForPause = false;
                    }

                    if (isCurrentForPause) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentForStop = true;
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        isCurrentForStop = false;
                    }

                    if (isCurrentForStop) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // Resets the row: for the current track playback seeks to 0 and the cached size is
            // zeroed when the cache service is bound; for other rows only the cached size is
            // zeroed, which needs the cache service. The list is redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean currentItem = true;
                    if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position)) {
                        currentItem = false;
                    }

                    boolean listChanged = false;
                    if (currentItem) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        }

                        listChanged = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly through the bound service or through a DELETE
                // start intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.cacheService.deleteCache(audioItem.uri);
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
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share sentence for one item. A non-empty title gets the available artist, album
     * and year in parentheses, joined by commas, and remote items add their uri after a space.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title only the uri is used. The result is wrapped in the listening_to format even for a null
     * item.
     */
    private String getListeningText(AudioItem item) {
        String listeningItem = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }

                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                listeningItem = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    listeningItem = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, listeningItem);
    }

    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes.
        return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps a ringtone type to the name used in error toasts: 1 ringtone, 2 notification sound, 4
     * alarm sound. Any other value throws IllegalArgumentException, so callers must pass the
     * mapped type, never the request type 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch(ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(nameRes);
    }

    /**
     * Second step of the ringtone chain. The request is recorded first, because the answer may
     * arrive later in a dialog or in onRequestPermissionsResult. Without the storage permission
     * the user sees the rationale dialog first or is asked directly, with the request type as
     * request code; with it the ringtone is set now and the pending request cleared.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            // The negative button, any other button and a cancel all drop the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time; the request code is the pending
                                // request type, which onRequestPermissionsResult maps to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio460725.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio460725.this.pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio460725.this.pendingRequestType = -1;
                                Audio460725.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio460725.this.pendingRequestType = -1;
                        Audio460725.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch(requestType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * First step of the ringtone chain where writing system settings needs approval. Confirming
     * opens the system write-settings screen for this package with request code 50; the negative
     * button, any other answer or a cancel drops the pending request.
     */
    private void ensureWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        Audio460725.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio460725.this.pendingRequestType = -1;
                        Audio460725.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio460725.this.pendingRequestType = -1;
                Audio460725.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * phone service present unless the type is not 1. Each failure shows its own toast; on success
     * SetRingtoneService receives the item, the playlist folder and the type. Example: type 2 on a
     * device without telephony proceeds, while type 1 shows unable_to_set_ringtone_on_wifi.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; cancel
     * has its own listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the previous text instead
     * of adding another toast; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }

        }
    }

    /**
     * Attaches the adapter the first time, otherwise hands it the current playlist, then restores
     * the scroll position. With a playlist and a bound service it may also start playback: a
     * pending autoPlayTrack is played when the service is stopped, or paused on a different
     * playlist, and is then cleared; without one, track 0 is played under the same condition only
     * when playFirstTrack is set.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio460725));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Reads as stopped, or paused on a different playlist; a paused track of this
                    // same playlist is left paused.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.playFirstTrack) {
                        return;
                    }

                    boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(0);
                    }
                }

                this.playFirstTrack = false;
            }

        }
    }

    /**
     * Besides the scroll position, stores the player state name and the current track index when a
     * playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored.
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }

            // getPreferences is this activity's private preference file, read back by
            // restoreListPosition.
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor se = sp.edit();
                if (se != null) {
                    se.putInt("listIndex", visibleIndex);
                    if (this.playlist != null) {
                        se.putString("playerState", this.playlist.playerState.name());
                        se.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    se.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Synchronises seek bar, time labels, title and play/pause buttons with the service. The seek
     * bar is looked up again each time because onStop drops it. When the service plays this
     * playlist the bar is enabled and, once prepared, sized to the duration and set to the
     * position; otherwise everything returns to its idle state and the list is redrawn.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                int position = 0;
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    String formatted;
                    // The title is refreshed only when it may be stale: no cached view, no status
                    // yet, or the no_track text.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as progress 0 and "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        formatted = "0:00";
                    }

                    this.setCurrentTime(formatted);
                    int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        formatted = TimeFormatter.format(dur);
                    } else {
                        formatted = "0:00";
                    }

                    this.setTotalTime(formatted);
                    // While playing, progressUpdater runs one second later and keeps rescheduling
                    // itself until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags update the time label at once but seek only while the service still
                // plays this playlist; programmatic progress changes are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String timeString;
                        if (fromUser && Audio460725.this.audioService != null) {
                            if (Audio460725.this.isCurrentPlaylistPlaying()) {
                                Audio460725.this.audioService.seekTo(progress);
                            }

                            timeString = TimeFormatter.format(progress);
                            Audio460725.this.setCurrentTime(timeString);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Both time labels are looked up lazily and then cached in their fields.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Stops the blinker and forces the time label visible, since a blink tick may have left it
     * INVISIBLE; does nothing while the label has not been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows exactly one of play and pause: pause only while playing and the service plays this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The text is stored in statusText even when the title view is missing, so it is still saved
     * with the instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; every other mode
     * resets the shuffle drawable and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch(shuffle) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * ending in the active colour; OFF and other values use the plain drawable in the inactive
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeat) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Reads the stored repeat mode name, OFF when absent. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant, so only names written
     * by setRepeatMode belong under REPEAT_MODE.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String nameStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(nameStr);
        }

        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String nameStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(nameStr);
        }

        return shuffleMode;
    }

    /**
     * Asks the manager service to load the saved playlist file, no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED, handled by taking the manager's current playlist, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.action.LOAD", null, this, Audio460725_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460725_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A template
     * playlist carrying name, source, modes and owner is placed in the manager's static slot
     * before the intent is sent; the array ids, file name and SAVE_AFTER_EXPANDING travel in the
     * intent. The refresh item stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio460725_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460725/playlist_161";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio460725_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460725_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460725_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460725_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460725_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460725_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.stopRefreshProgress();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, the same
     * handoff expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.action.SAVE", null, this, Audio460725_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460725_playlist.json");
        Audio460725_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track and playback state when the service still plays the same list.
     */
    private void attachPlaylistToService(Playlist newList) {
        // Nothing happens without a bound service or a new list. When the service has no list, the
        // new list is handed over without index or state changes.
        if (this.audioService != null && newList != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list does not match the local playlist, the index is carried
                // over only if the service list is the same playlist as the new one; otherwise the
                // method returns and the service keeps its list. The service's own index is kept
                // when its item matches what the service is playing; otherwise the playing item is
                // searched in the new list, first as an item, then by uri. Example: the playing
                // item sits at index 5 of the new list, so the new list's index becomes 5.
                if (!serviceList.matches(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new list's own index untouched.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service has a list, including when the
                // index step was skipped because the lists match.
                newList.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newList);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the location
     * the service maps that path to.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }

    /**
     * Shows stream info for one item. The lookup state is cleared at once; the dialog work is
     * posted to the main-thread handler, where the progress dialog is removed and dialog 2 is
     * filled. Metadata other than the TrackMetadata.empty() instance, compared by reference, adds
     * the song title after two line separators and a five-line status block in trackInfoShoutcast;
     * artist, album and year are always emptied.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio460725.this.removeDialog(3);
                    String description = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String endOfLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio460725.this.trackInfoTitle = item.title + endOfLine + endOfLine + metadata.getSongTitle();
                        } else {
                            Audio460725.this.trackInfoTitle = item.title;
                        }

                        // A non-zero metadata.status counts as online, 0 as offline.
                        String streamStatus = Audio460725.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Audio460725.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners});
                        String peakListeners = Audio460725.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners});
                        String maxListeners = Audio460725.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners});
                        String bitrate = Audio460725.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                        description = streamStatus + endOfLine + currentListeners + endOfLine + peakListeners + endOfLine + maxListeners + endOfLine + bitrate;
                    } else {
                        Audio460725.this.trackInfoTitle = item.title;
                    }

                    Audio460725.this.trackInfoShoutcast = description;
                    Audio460725.this.trackInfoArtist = "";
                    Audio460725.this.trackInfoAlbum = "";
                    Audio460725.this.trackInfoYear = "";
                    Audio460725.this.trackInfoDescription = item.description;
                    Audio460725.this.trackInfoScrollY = 0;
                    Audio460725.this.showingTrackInfo = true;
                    Audio460725.this.showDialog(2);
                    Audio460725.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the service's playback state. The activity field must be set before
     * execute, as cacheConnection does, and the pass reads the activity's playlist and services
     * through it. It returns whether any record changed; onPostExecute redraws the list only then
     * and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460725 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Runs only with a playlist and a bound cache service; otherwise it reports no change.
            if (playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem item;
                String url;
                int count;
                if (this.activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise each row is compared against AudioItem.empty().
                    boolean isCurrentList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    item = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    changed = false;

                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // between items.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem itemAtIndex = this.activity.playlist.getItem(i);
                        if (itemAtIndex != null) {
                            url = itemAtIndex.uri;
                            boolean isCurrentItem = itemAtIndex.isSameAs(item);
                            if (this.activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A record marked downloaded whose file is gone, or any downloaded
                                // record while caching is disabled, is marked not downloaded. A
                                // record in state DOWNLOADED without the flag gets the flag when
                                // the file exists and falls back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepCached && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCached && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are queued again while auto-download is on. Items
                                // left in PLAYING or STREAMING that are not the service's current
                                // track of this playlist are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (itemAtIndex.isDownloadable() && !itemAtIndex.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(itemAtIndex.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentItem) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. These writes mark the pass as
                            // changed on every run while the track plays or is paused.
                            if (isCurrentList && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    count = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (this.activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                boolean fileExists;
                                if (cacheItem.downloaded) {
                                    fileExists = keepCached && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = keepCached && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        /**
         * doInBackground always returns a Boolean, so the cast holds.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean reloadNeeded = ((Boolean)result).booleanValue();
            if (!this.isCancelled() && reloadNeeded && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, whether to hand the result to the
     * service is decided before the local playlist is replaced: yes when the service is bound and
     * has no list or holds the same playlist as the old local one. The new list takes the
     * persisted modes, is reconciled with the service and shown. NOT_LOADED falls back to
     * expansion, SAVED is ignored, and an ERROR with status ERROR_EXPANDING collapses the refresh
     * item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedList;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            boolean attachToService;
            String statusStr;
            if ("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                attachToService = true;
                if (Audio460725.this.audioService == null || Audio460725.this.audioService.getPlaylist() != null && !Audio460725.this.audioService.getPlaylist().isSamePlaylist(Audio460725.this.playlist)) {
                    attachToService = false;
                }

                repeat = Audio460725.this.getRepeatMode();
                shuffle = Audio460725.this.getShuffleMode();
                loadedList = Audio460725_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio460725.this.playlist = loadedList;
                    Audio460725.this.playlist.repeatMode = repeat;
                    Audio460725.this.playlist.shuffleMode = shuffle;
                    Audio460725.this.attachPlaylistToService(Audio460725.this.playlist);
                    Audio460725.this.refreshList();
                    Audio460725.this.updateModeIndicators();
                    // The loaded list is saved back, now carrying the modes just applied to it.
                    Audio460725.this.savePlaylist();
                    if (attachToService) {
                        Audio460725.this.audioService.setPlaylist(Audio460725.this.playlist);
                        Audio460725.this.audioService.startPosition = 0;
                    }

                    Audio460725.this.updatePlaybackControls();
                    // When this playlist is paused in the service, the time label starts blinking.
                    if (Audio460725.this.audioService != null && Audio460725.this.isCurrentPlaylistPlaying() && Audio460725.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio460725.this.blinker != null) {
                        Audio460725.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio460725.this.expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                attachToService = true;
                if (Audio460725.this.audioService == null || Audio460725.this.audioService.getPlaylist() != null && !Audio460725.this.audioService.getPlaylist().isSamePlaylist(Audio460725.this.playlist)) {
                    attachToService = false;
                }

                repeat = Audio460725.this.getRepeatMode();
                shuffle = Audio460725.this.getShuffleMode();
                loadedList = Audio460725_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio460725.this.playlist = loadedList;
                    Audio460725.this.playlist.repeatMode = repeat;
                    Audio460725.this.playlist.shuffleMode = shuffle;
                    Audio460725.this.attachPlaylistToService(Audio460725.this.playlist);
                    Audio460725.this.refreshList();
                    Audio460725.this.updateModeIndicators();
                    if (attachToService) {
                        Audio460725.this.audioService.setPlaylist(Audio460725.this.playlist);
                        Audio460725.this.audioService.startPosition = 0;
                    }
                }

                // The refresh item is collapsed even when the manager had no playlist to deliver.
                Audio460725.this.stopRefreshProgressFor();
            } else if (!"com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev717264.app887919.Audio460725.PlaylistManager.broadcast.ERROR".equals(action)) {
                    statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                        // it does not know.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Audio460725.this.stopRefreshProgressFor();
                                break;
                            default:
                        }
                    }
                }
            }

        }
    }

    /**
     * Reflects playback service broadcasts in the controls, ignoring all of them unless the
     * service plays this playlist. STATE_CHANGED drives buttons, time label, blinking and title
     * and then redraws the list; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio460725.this.isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with valueOf, which throws for a missing or
                    // unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch(state) {
                        // Preparing already shows the pause button and resets progress to 0:00,
                        // with the title taken from the service.
                        case Preparing:
                            if (Audio460725.this.audioService != null) {
                                Audio460725.this.setTrackTitle(Audio460725.this.audioService.getNowPlayingText());
                            }

                            Audio460725.this.updatePlayPauseButtons(true);
                            Audio460725.this.stopBlinking();
                            if (Audio460725.this.seekBar != null) {
                                Audio460725.this.seekBar.setProgress(0);
                            }

                            Audio460725.this.setCurrentTime("0:00");
                            break;
                        case Playing:
                            Audio460725.this.updatePlaybackControls();
                            Audio460725.this.updatePlayPauseButtons(true);
                            Audio460725.this.stopBlinking();
                            break;
                        case Paused:
                            Audio460725.this.updatePlayPauseButtons(false);
                            if (Audio460725.this.blinker != null) {
                                Audio460725.this.blinker.start();
                            }
                            break;
                        // Stopped looks the seek bar up again if needed, resets progress and
                        // buttons, and blanks the title unless it already shows no_track.
                        case Stopped:
                            if (Audio460725.this.seekBar == null) {
                                Audio460725.this.seekBar = (SeekBar)Audio460725.this.findViewById(R.id.seekbar);
                            }

                            if (Audio460725.this.seekBar != null) {
                                Audio460725.this.seekBar.setProgress(0);
                            }

                            Audio460725.this.setCurrentTime("0:00");
                            Audio460725.this.updatePlayPauseButtons(false);
                            Audio460725.this.stopBlinking();
                            if (Audio460725.this.statusText != null && !Audio460725.this.statusText.equals(Audio460725.this.getString(R.string.no_track))) {
                                Audio460725.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio460725.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio460725.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                        Audio460725.this.seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        Audio460725.this.setCurrentTime(timeText);
                    }
                } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                    // Null or empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the title holds something other than no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio460725.this.audioService != null && Audio460725.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio460725.this.statusText != null && !Audio460725.this.statusText.equals(Audio460725.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio460725.this.getString(R.string.no_track);
                    }

                    Audio460725.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        Audio460725.this.setTrackTitle(errorText);
                    }
                }
            }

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
     * Runs once the playback service binds. The service is taken from the binder, marked bound and
     * the controls refreshed. Playlists are then reconciled: a non-empty service list that is the
     * same playlist replaces the local one, so both refer to one object; an empty or missing
     * service list receives the local one; a different non-empty list is left alone. Pending
     * auto-play is handled after that, then the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio460725.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio460725.this.serviceBound = true;
            Audio460725.this.updatePlaybackControls();
            if (Audio460725.this.audioService != null && Audio460725.this.isCurrentPlaylistPlaying() && Audio460725.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio460725.this.blinker != null) {
                Audio460725.this.blinker.start();
            }

            if (Audio460725.this.playlist != null && Audio460725.this.audioService != null) {
                Playlist serviceList = Audio460725.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio460725.this.playlist.isSamePlaylist(serviceList)) {
                        Audio460725.this.playlist = serviceList;
                        Audio460725.this.audioService.startPosition = 0;
                        Audio460725.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio460725.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio460725.this.audioService.setPlaylist(Audio460725.this.playlist);
                    Audio460725.this.audioService.startPosition = 0;
                    Audio460725.this.audioService.setAutoPlay(false);
                }

                if (Audio460725.this.autoPlayTrack >= 0) {
                    // The auto-play track plays only when the service is stopped, or paused on a
                    // different list; playFirstTrack, by contrast, plays track 0 without checking
                    // the service state.
                    if (Audio460725.this.audioService.isStopped() || (Audio460725.this.audioService.isPaused() && !Audio460725.this.playlist.isSamePlaylist(Audio460725.this.audioService.getPlaylist()))) {
                        Audio460725.this.playTrack(Audio460725.this.autoPlayTrack);
                    }
                    Audio460725.this.autoPlayTrack = -1;
                    Audio460725.this.playFirstTrack = false;
                } else if (Audio460725.this.playFirstTrack) {
                    Audio460725.this.playTrack(0);
                    Audio460725.this.playFirstTrack = false;
                }
            }

            Audio460725.this.updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy, and
        // playTrack uses the flag to bind again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio460725.this.serviceBound = false;
        }
    };

    /**
     * Runs once the cache service binds: switches it to the shared audio_cache.dat store, passes
     * this screen's own Audio460725_cache.dat to mergeAndDelete, and starts a CacheSyncTask wired
     * to this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio460725.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio460725.this.cacheBound = true;
            Audio460725.this.cacheService.switchCache("audio_cache.dat");
            Audio460725.this.cacheService.mergeAndDelete("Audio460725_cache.dat");
            Audio460725.this.cacheTask = new Audio460725.CacheSyncTask();
            Audio460725.this.cacheTask.activity = Audio460725.this;
            Audio460725.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio460725.this.cacheBound = false;
            Audio460725.this.pendingLoad = null;
        }
    };
    private PlaylistLoader pendingLoad;

    /**
     * Each tick alternates the time label between visible and invisible; nothing toggles while the
     * label has not been looked up. It is started on pause and stopped on play, stop and destroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio460725.this.currentTimeView != null) {
                if (Audio460725.this.blinkVisible) {
                    Audio460725.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio460725.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio460725.this.blinkVisible = !Audio460725.this.blinkVisible;
            }

        }
    });
    /**
     * Polls the service for its position and reschedules itself every 1000 ms while the service is
     * playing, so it ends by itself after pause or stop. A position of -1 goes to the seek bar,
     * which clamps it to 0, and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio460725.this.audioService != null && Audio460725.this.seekBar != null) {
                int position = Audio460725.this.audioService.getCurrentPosition();
                String positionStr;
                if (position != -1) {
                    Audio460725.this.seekBar.setProgress(position);
                    positionStr = TimeFormatter.format(position);
                    Audio460725.this.setCurrentTime(positionStr);
                } else {
                    Audio460725.this.seekBar.setProgress(position);
                    positionStr = "0:00";
                    Audio460725.this.setCurrentTime(positionStr);
                }

                if (Audio460725.this.audioService.isPlaying()) {
                    Audio460725.this.seekBar.postDelayed(this, 1000L);
                }

            }
        }
    };
}
