/*
 * Shows an audio playlist in a RecyclerView and controls playback by binding to AudioService, with
 * AudioCacheService tracking downloaded copies of tracks. The playlist is either built directly
 * from resource arrays or, when expandable, obtained from Audio460672_PlaylistManager through
 * LOAD, SAVE and EXPAND intents whose results come back as local broadcasts. Services are bound
 * and receivers registered in onStart and released in onStop, so UI paths check for a null service
 * or view. When the service holds the same list, both share one Playlist object, and shuffle and
 * repeat choices persist in shared preferences and override a loaded playlist's own modes.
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
import android.content.res.Resources;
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

/**
 * Implements the control-bar click listener as well as the adapter's row-click and context-menu
 * callbacks, which is why refreshAdapter passes this activity to PlaylistAdapter in all three
 * roles.
 */
public class Audio460672 extends MivorioActivity  implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
    {
    // Context menu groups.
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Besides grouping context-menu entries, the ringtone, notification and alarm values (1, 2 and
     * 3) serve as runtime-permission request codes in checkStoragePermission, so
     * onRequestPermissionsResult can tell which sound to set from the code alone; they must stay
     * distinct from MY_PERMISSIONS_REQUEST_WRITE_SETTINGS.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_START_DOWNLOAD = 11;
    private static final int MENU_QUEUE_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_LOCAL_ITEM = 14;
    private static final int MENU_PLAY_REMOTE_ITEM = 15;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_RESTART_ITEM = 18;
    private static final int MENU_DELETE_ITEM = 19;
    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: the progress
     * dialog is shown while a task fetches metadata, and showTrackInfo then replaces it with the
     * track info dialog.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    private static boolean enabledFlag =
            true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds queries it with
     * the key none.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    private int bgColor;
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState and restoreListPosition can read and set the scroll position.
     */
    protected LinearLayoutManager listLayoutManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The running cache reconciliation started from cacheConnection; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list the adapter shows; after onServiceConnected or updateServicePlaylist it can be the
     * same object as the service's playlist, so changing its cursor or modes also changes what the
     * service sees.
     */
    private Playlist playlist;
    private PlaylistLoader listState;
    private View trackInfoView;
    /**
     * True while the track info dialog is up. It survives recreation, decides whether
     * onPrepareDialog fills the dialog, and makes onCreate reload the playlist with a zero max
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the dialog's ScrollView. onSaveInstanceState captures it, onPrepareDialog
     * re-applies it after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the dialog sections. Each section is hidden when its string is null or empty, and
     * all of them are kept in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata task in flight, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Track whose info was requested. It is set before showDialog(DIALOG_GETTING_INFO) so
     * onPrepareDialog knows what to fetch, and it is saved as a parcelable so a recreated activity
     * can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Whether the track arrays are expanded by the playlist manager; when true, the list is loaded
     * from and saved to the JSON file, and onRestart and onStop take part in keeping it current.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and a bound service both exist; whichever of
     * onServiceConnected and refreshAdapter runs with both present consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Refresh action item, or null before the options menu exists or when the refresh action was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when an animation was requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and it survives recreation under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh action belongs in the menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Uri of the last live stream whose metadata query returned null or empty metadata. isNewHtml
     * compares against it so that stream is not queried again, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Stays -1 until onCreate reads the theme id; share text passes it to AppTheme.getAppName.
     */
    int colorIndex = -1;
    /**
     * A sound assignment waiting on permissions: a MENU_SET_* group plus the track index, both -1
     * when nothing is pending. The permission callbacks clear them once they act or are declined.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String trackTitle;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for controls and for indicators that are on; applyThemeColors replaces this default
     * with the theme's text colour.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tint for indicators that are off, such as sequential shuffle or repeat off; applyThemeColors
     * derives it from iconColor through the toolbar theme.
     */
    private int iconColorAlt = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind that has
     * already been issued, so onStart does not bind twice while waiting, and onStop knows it must
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates which context-menu entries are offered and whether their handlers act.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides whether onCreateOptionsMenu pins the toolbar share action or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase for the current-time label, inverted on each blinker tick.
     */
    private boolean hintVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the UI thread; task callbacks use
     * it to run dialog and view work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh start, so a rotation does not replay it, and it is reset after the first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick sets the current-time label from hintVisible and then inverts the flag. Because
     * hintVisible starts false, the first tick hides the label and the next one shows it;
     * resetMarquee stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(hintVisible ? View.VISIBLE : View.INVISIBLE);
                hintVisible = !hintVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later while the service reports playing. The loop ends on its own once playback stops or
     * onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means no position is available: the label falls back to 0:00,
                // and the bar receives -1, which ProgressBar clamps to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Maps a cache entry's file name to a full path through the cache service and checks that the
     * file exists. It is false when the service is unbound or the name is null or empty, and
     * CacheSyncTask then treats the entry as not downloaded.
     */
    private boolean isCachedFile(String path) {
        return (cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists());
    }
    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * in refreshInProgress so onCreateOptionsMenu can replay it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }
    /**
     * Collapses the action view if there is one and drops any deferred request, so an animation
     * requested before the menu existed will not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }
    /**
     * Rebuilds the control bar from the service. The seek bar is looked up afresh because onStop
     * clears it, and it is enabled only while the service's playlist is this activity's; otherwise
     * the bar is reset, both times show 0:00 and the title shows no_track. When the service is
     * prepared, the bar's max becomes the duration, its progress comes from the current position,
     * and the progressUpdater loop starts if audio is playing.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title view is cached yet
                    // or the title is still the no_track placeholder, so a title or error message
                    // set by a broadcast is kept.
                    if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // The listener is replaced on every call. A drag seeks the service only while it
                // plays this playlist, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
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
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetMarquee();
                // Rebinds the rows so they reflect that this playlist is no longer the one in the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
     * SAVE intent, so the service finds the object when it handles the request; only the file name
     * travels in the intent.
     */
    private void savePlaylist() {
        // Ask the playlist manager service to save the current playlist.
        String filename = "Audio460672_playlist.json";
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.action.SAVE", null, this, Audio460672_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        Audio460672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void resetMarquee() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds share text from the title followed by whichever of artist, album and year exist, in
     * parentheses, and appends the uri for remote items, then wraps the result in the listening_to
     * string. For title Song, artist Band, no album and year 1999 the inner text is Song (Band,
     * 1999), and a remote item adds a space and its uri. With no title the uri alone is used, and
     * a null item gives empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveAristInfo = artist != null && artist.length() > 0;
                boolean haveAlbumInfo = album != null && album.length() > 0;
                boolean haveYearInfo = year != null && year.length() > 0;
                if (haveAristInfo || haveAlbumInfo || haveYearInfo) {
                    nowPlaying = title + " (";
                    if (haveAristInfo) {
                        nowPlaying += artist;
                        if (haveAlbumInfo)
                            nowPlaying += ", " + album;
                        if (haveYearInfo)
                            nowPlaying += ", " + year;
                    }
                    else if (haveAlbumInfo) {
                        nowPlaying += album;
                        if (haveYearInfo)
                            nowPlaying += ", " + year;
                    }
                    else if (haveYearInfo)
                        nowPlaying += year;
                    nowPlaying += ")";
                }
                else
                    nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return (getString(R.string.listening_to, nowPlaying));
    }
    /**
     * Starts a LOAD on the manager for the shared JSON file and passes maxAgeMilliSecs through as
     * an extra. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, to which
     * PlaylistManagerReceiver responds by expanding. Callers pass 86400000, which is 24 × 60 × 60
     * × 1000 ms or one day, or 0 while a dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Ask the playlist manager service to load the latest version of the playlist.
        String filename = "Audio460672_playlist.json";
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.action.LOAD", null, this, Audio460672_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    /**
     * Called from the metadata task listeners and from onPrepareDialog. The work is posted to the
     * handler, so dialog calls run on the UI thread after the current callback returns. The
     * pending task and item are cleared and the progress dialog is removed, then the trackInfo
     * fields are filled before showDialog, whose onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcast;
                    // Only non-empty metadata produces the status block. With song title Now, the
                    // dialog title becomes the item title, a blank line, then Now; otherwise it is
                    // just the item title. Artist, album and year are blanked here, so those
                    // sections stay hidden.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? (item.title + newline + newline + metadata.getSongTitle()) : item.title;
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * SHUFFLE keeps the current drawable and tints it with iconColor. Sequential and any other
     * mode reset the shuffle drawable with the dimmer iconColorAlt, so the tint alone shows on
     * versus off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Resources res = getResources();
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the local playlist and to the service's copy, redraws the indicator,
     * stores PLAYLIST_MODE with a synchronous commit, and shows a toast only for a non-empty
     * message (the menu paths pass null).
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports that it differs from the freshly shuffled local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Repeat one switches to the repeat-one drawable. Repeat all and repeat one are tinted
     * iconColor, while off and unknown modes use the plain repeat drawable tinted iconColorAlt.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Resources res = getResources();
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Follows the same steps as setShuffleMode for repeat: service first, then the local playlist,
     * the indicator, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Shows exactly one of play and pause, and counts as playing only when the service is on this
     * playlist. The button views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }
    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to skip
     * querying a live stream that last returned no metadata.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return (isNew);
    }
    /**
     * The last step before setAsSound. It records the request, and if storage write permission is
     * already granted it performs the assignment at once and clears the pending state. Otherwise a
     * rationale dialog comes before the system request, or the request goes out directly. Either
     * way the request code is the MENU_SET_* type, so onRequestPermissionsResult picks the sound
     * type from it.
     */
    private void checkStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingType because this runs later, from the dialog; the
                                // field still holds the type recorded above unless another request
                                // has replaced it.
                                ActivityCompat.requestPermissions(Audio460672.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }
        else {
            // pendingType was just set to type. Values other than the three sound groups do
            // nothing and are cleared.
            switch (pendingType) {
                case MENU_SET_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Reuses a single Toast, so a quick run of mode changes replaces the text in place instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Asks the user to allow system-settings writes, which a sound assignment needs first. OK
     * opens the system screen for this package, and onActivityResult then continues into
     * checkStoragePermission; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Finds and caches the total-time label on first use, and skips the update if the layout has
     * no such label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    /**
     * A textColor of -1 means the colour comes from the toolbar theme; if that theme attribute is
     * missing, iconColor keeps its previous value. iconColorAlt starts equal to iconColor and
     * becomes the theme's secondary colour when the theme exists. The buttons and labels are then
     * tinted with iconColor and both indicators with the alt colour; updateModeIndicators later
     * re-tints the active one.
     */
    private void applyThemeColors(int textColor) {
        if (textColor != -1) {
            iconColor = textColor;
        }
        else {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                Context color = ThemeUtils.getThemedContext(this, styleId);
                textColor = ThemeUtils.getTextColor(color);
                iconColor = textColor;
            }
        }
        iconColorAlt = iconColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            Context color = ThemeUtils.getThemedContext(this, styleId);
            iconColorAlt = ThemeUtils.getSecondaryColor(color, iconColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button = findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView view = findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(iconColor);
        view = findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(iconColor);
        button = findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        button = findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setColorFilter(iconColorAlt, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(iconColor);
    }
    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
     * a live stream, or a ringtone is requested on a device without a cellular radio. Otherwise it
     * hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    /**
     * Moves the playlist cursor, gives the playlist to the service with start position 0 and
     * auto-play off, and sends the play action with the track index. Nothing is sent when the
     * adapter has no item at that index or the service is unbound. trackTitleView is dropped so
     * the next title update looks it up again. If the service is not yet bound, the same intent is
     * used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    /**
     * Display name for a RingtoneManager type. Any other value throws IllegalArgumentException, so
     * callers pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Takes the service from the binder's serviceRef, refreshes the control bar, stops the blinker
     * for a paused session on this list, and reconciles playlists before any auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    blinker.stop();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without starting playback. If the
                // service already holds the same list, this activity adopts the service's object
                // and rebinds the adapter, so the rows and the service share one cursor and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy of this playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Auto-play from the launching intent runs only when the service is stopped, or
                // paused on a different playlist, so a session already playing or paused here is
                // not restarted. The request is cleared either way so refreshAdapter does not
                // repeat it.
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
            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Switches the service to audio_cache.dat, passes this activity's own cache file name to
     * mergeAndDelete, then starts CacheSyncTask to reconcile the entries with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            String fileName = "Audio460672_cache.dat";
            cacheService.mergeAndDelete(fileName);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460672.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            listState = null;
        }
    };
    /**
     * A toolbar colour of -1 leaves the control-bar background unchanged, while text and icon
     * tinting still runs.
     */
    @Override
    protected final void applyColors(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            bgColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(bgColor);
            }
        }
        applyThemeColors(textColor);
    }
    /**
     * The group id encodes the action and the item id encodes the row position, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and
     * ringtone only on devices with a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasCellularRadio())
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public final String[] getActivityClasses() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return (classNames);
    }
    @Override
    protected final String getActivityType() {
        return ("Audio");
    }
    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        String its = getEventName();
        String item = getString(R.string.Audio460672_activity_title);
    }
    @Override
    protected final String getActivityTitle() {
        return (getString(R.string.Audio460672_activity_title));
    }
    @Override
    protected final boolean shouldShowAds() {
        return (adHelper.isAllowed(this, "none"));
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }
    /**
     * On return from the write-settings screen, continue into the storage check if writing is now
     * allowed and a request is still pending; otherwise drop the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(pendingType, pendingTrackIndex);
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            // Play gives the playlist back to the service and starts its current index, or 0 when
            // there is no playlist, as player type 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String its = getEventName();
                    String item = getString(R.string.Audio460672_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // Each tap cycles repeat from off to one track, then all tracks, then back to off,
                // with a toast for each step.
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
                break;
        }
    }
    /**
     * The item id carries the playlist position; -1 and unknown groups go to the superclass. Every
     * handled group returns true, even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return (super.onContextItemSelected(item));
        boolean reloadAdapter = false;
        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case MENU_SHARE:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppTheme.getAppName(this, colorIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Sound assignments need system-settings write access before storage permission. Both
            // checks store the index so it survives the round trips through the system screens.
            case MENU_SET_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        checkStoragePermission(MENU_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, index);
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        checkStoragePermission(MENU_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION, index);
                }
                break;
            case MENU_SET_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        checkStoragePermission(MENU_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(MENU_SET_ALARM, index);
                }
                break;
            // Builds a play intent for this track and wraps it in a PendingIntent, so the cache
            // service can start playback once the download finishes; a second PendingIntent
            // carries the manager's load intent for the playlist file. Each gets its own request
            // code from IdGenerator, because with flags 0, PendingIntents that differ only in
            // extras and share a request code resolve to the same one.
            case MENU_START_DOWNLOAD:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = listItem.title;
                        Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460672_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        String filename = "Audio460672_playlist.json";
                        Intent loadIntent = Audio460672_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (playIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise the same request goes out as a DOWNLOAD intent, which also
                            // starts the service if it is not running.
                            if (cacheService != null)
                                cacheService.download(listItem.uri, false, true, playIntent);
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", listItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            String its = getEventName();
                            String activityTitle = getString(R.string.Audio460672_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        // A queued download carries no play intent, and the unbound path sets
                        // AUTOPLAY to false.
                        if (cacheService != null)
                            cacheService.queueDownload(listItem.uri);
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", listItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null)
                        cacheService.cancelDownload(listItem.uri);
                }
                break;
            case MENU_PLAY_LOCAL_ITEM:
            case MENU_PLAY_REMOTE_ITEM:
                playTrack(index);
                getEventName();
                getString(R.string.Audio460672_activity_title);
                break;
            case MENU_PAUSE_ITEM:
                // Acts only when the row is the current track of the service's playlist; other
                // rows are ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP_ITEM:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_RESTART_ITEM:
                // For the current track the service seeks to 0 and the list redraws, and its
                // cached size is reset to 0 when the cache service is bound. Other rows get only
                // the size reset, and only with the cache service bound.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        reloadAdapter = true;
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(index), 0);
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        reloadAdapter = true;
                    }
                    if (reloadAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_ITEM:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null) {
                        Intent intent = null;
                        // Deletes through the bound service when available; otherwise a DELETE
                        // intent carries the uri to the cache service.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", listItem.uri);
                        }
                        else
                            cacheService.deleteCache(listItem.uri);
                        if (intent != null)
                            startService(intent);
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }
        return (true);
    }
    /**
     * Inflates the control bar from its stub, wires the clicks, restores dialog and title state
     * and then obtains the playlist; services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        this.broadcastManager = broadcastManager;
        setActivityTitle(R.string.Audio460672_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // improve performance if you know that changes
        // in content do not change the layout size
        // of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);
        // Only the first creation reads the theme id, because later calls find colorIndex already
        // set.
        if (colorIndex == -1)
            colorIndex = AppTheme.getThemeId(this);
        // True when a metadata fetch was in progress at save time; like an open info dialog, it
        // forces an immediate playlist reload below.
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        long msecs;
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded in the background and arrives
        // later through PLAYLIST_LOADED, while a fixed playlist is built here from the track
        // arrays and shown at once through refreshAdapter.
        if (!Audio460672_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460672_track_types, R.array.Audio460672_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 forces a fresh load while a dialog is being restored; otherwise 86400000 ms,
                // one day, is passed as the max age.
                msecs = showingTrackInfo || showingDialog ? 0 : 86400000;
                loadPlaylist(msecs);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460672/playlist_112";
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio460672_track_files, R.array.Audio460672_track_titles, R.array.Audio460672_track_descriptions, R.array.Audio460672_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The built list takes the persisted modes, so the indicators and the list agree
                // from the start.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already loading or expanding. Restored flags are kept on recreation
            // and recomputed on a fresh start, and the refresh animation starts if an expansion is
            // under way; the result arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460672_track_types, R.array.Audio460672_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460672_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int displayRot = display.getRotation();
            displayRotation = displayRot;
        }
        applyThemeColors(-1);
    }
    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
     * children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                final ProgressDialog pdlg = new ProgressDialog(this);
                d = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // Cancelling stops the running task and drops the request; without a task, the
                // dialog simply closes.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel/interrupt the running task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
        }
        return (d);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when it is needed, and an animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass adds its own items, and its result is returned.
        boolean handled = super.createOptionsMenu(inflater, menu);
        return (handled);
    }
    @Override
    public void onDestroy() {
        // Cancels the metadata fetch so its listener does not post dialog work after the activity
        // is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }
    /**
     * The shuffle items leave handled false, so after the mode changes the superclass also
     * receives the item; the repeat items do the same only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio460672.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the current scroll position before the manager rebuilds the list.
                saveListState();
                expandPlaylist();
                String its = getEventName();
                String item2 = getString(R.string.Audio460672_activity_title);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Uses the service's now-playing text when the service is prepared and adds the
                // uri for remote items; without a prepared service the playlist's current item is
                // formatted instead, and an empty result falls back to the app name.
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppTheme.getAppName(Audio460672.this, colorIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return (handled);
    }
    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }
    /**
     * Runs each time a managed dialog is shown: the info dialog is filled from the trackInfo
     * fields, and the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Set the views for the track info dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing title shows track_has_no_title. The artist, album, year, status
                    // and description sections below each show their heading, divider and text
                    // only for a non-empty value.
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the layout is done.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                break;
            case DIALOG_GETTING_INFO:
                // Get information for the selected track.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried through StreamInfoTask unless this uri is the last
                    // one that returned no metadata, in which case only the description is shown.
                    // The listener records an empty result in lastBadHtml before showing the
                    // dialog.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackMetadata metadata) {
                                    if (metadata == null || metadata == TrackMetadata.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // Show the description only.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Asset tracks are opened under the playlist folder, or under the default
                        // folder when there is no playlist, so uri a.mp3 in folder X opens
                        // X/a.mp3; an empty folder opens the bare name. If opening fails, the info
                        // is shown without metadata.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            // Get information for an asset track.
                            try {
                                AssetManager assets = getAssets();
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460672/playlist_112";
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor fd = assets.openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            // Get information for a remote track.
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing to fetch, the progress dialog is removed after the current
                    // showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
    /**
     * Checks the submenu entries that match the current modes, read through getShuffleMode and
     * getRepeatMode so the persisted choice decides.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }
    /**
     * The request codes are the MENU_SET_* groups chosen in checkStoragePermission, and a grant
     * performs the recorded assignment. The pending request is cleared whatever the outcome,
     * including for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * For expandable playlists, catches up with the manager's stored status: EXPANDED triggers a
     * new expansion, and SAVED reloads the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460672_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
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
    /**
     * Marks the instance as retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The keys here must match the reads in onCreate. The scroll offset is taken from the live
     * dialog view because the field only changes when the state is saved or a new track is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }
    /**
     * Binds both services at most once per start, guarded by bindRequested, registers the three
     * local receivers only if they are not registered yet, and then refreshes the control bar with
     * whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // The cache service binds under the same guard as the audio service, so onStop unbinds
            // both together.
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
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the services and unregisters the receivers. It also drops the cached
     * title and seek bar views, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable)
            if (!Audio460672_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Returns audio_event, the lowercased activity type followed by a suffix.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * Publishes a playlist built without addTracks, carrying the name, modes and owner, then sends
     * the resource ids of the track arrays with SAVE_AFTER_EXPANDING so the manager also writes
     * the file. Completion arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and
     * both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to build the playlist from the track resources.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460672_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460672/playlist_112";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460672_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460672_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460672_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460672_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460672_track_types);
        String filename = "Audio460672_playlist.json";
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use, otherwise swaps in the new playlist, and then restores the
     * saved scroll position. Auto-play needs both a playlist and a bound service, so it is checked
     * here and in onServiceConnected; whichever runs with both present performs it and clears the
     * request.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460672);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }
    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        String name = "com.mivorio.dev717264.app887919.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
        return (prefs);
    }
    /**
     * The stored preference takes precedence. Because loadRepeatMode supplies OFF when nothing is
     * stored, the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return (repeatMode);
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (shuffleMode);
    }
    /**
     * Reads REPEAT_MODE, defaulting to OFF; Enum.valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(name);
            return (mode);
        }
        return (null);
    }
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf behaviour for an
     * unknown name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(name);
            return (mode);
        }
        return (null);
    }
    /**
     * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        // Restore the list scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(pos);
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in the activity's own preferences with a
     * synchronous commit.
     */
    private void saveListState() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the list scroll position and the player state.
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
     * True only when the service is bound and holds the same list as this activity; most UI
     * updates and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
    }
    /**
     * Before Android M there is no runtime grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return (canWrite);
    }
    /**
     * Assumes a radio when no TelephonyManager is available; otherwise any phone type other than
     * NONE counts as one.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return (hasRadio);
    }
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return (mounted);
    }
    /**
     * Redraws both indicators from the persisted modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * Zeroes the bar and the time label, looking up the bar if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * Hands a newly loaded playlist to the service while keeping the playing track. If the
     * service's list does not match the current one and is not the same playlist as the new one,
     * the service is left untouched. When the service holds no playlist, the new one is handed
     * over directly.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Carry the current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the playing item is searched in the new list by item, then by uri.
                    // For example, if index 4 no longer holds the playing track and its uri is at
                    // 7 in the new list, 7 becomes current. When nothing is found, -1 fails
                    // isValidIndex and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Background pass started by cacheConnection that reconciles each item's cache entry with the
     * files on disk and, when the service is bound, with what is playing. It reads the activity's
     * fields directly and checks isCancelled on every item so onStop can end it early, and it
     * returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460672 activity;
        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(current);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry flagged downloaded loses the flag when its file is
                                // missing, and also whenever caching is disabled, since exists is
                                // then false.
                                if (cacheItem.downloaded) {
                                    // Check if really downloaded.
                                    boolean exists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (exists)
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued entries for downloadable
                                // non-stream items are queued again. Entries showing playing or
                                // streaming that are not the service's current item become
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.uri);
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!same || !playing) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item becomes STREAMING or PLAYING while
                            // playback runs and PAUSED while paused; other states leave it alone.
                            if (same && playing) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(uri, status);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: entries that need no correction
                    // are skipped, and every other entry with a cache record counts as a change.
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (exists)
                                        continue;
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean exists = cachingEnabled && activity.isCachedFile(cacheItem.fileName);
                                    if (exists)
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return (Boolean.valueOf(changed));
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * Redraws the list only if the pass was not cancelled, changed something and the list view
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Handles the service's local broadcasts only while it plays this playlist, so events for
     * another list leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the position and buttons and blanks a real title while
                    // keeping the no_track placeholder. Paused stops the blinker, and Playing
                    // rebuilds the control bar. Preparing shows the new title and a zeroed bar
                    // with the pause button visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetMarquee();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.stop();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetMarquee();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetMarquee();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. While the service is stopped and
                // a real title is shown, the new text is replaced by an empty title.
                String trackTitle = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (Audio460672.this.trackTitle != null && !Audio460672.this.trackTitle.equals(getString(R.string.no_track)))
                        trackTitle = "";
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMsg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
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
     * Applies playlists produced by the manager service and tracks the end of an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is computed against the old playlist before it is replaced: the
                // service should follow the new list only if it had none or was on the previous
                // version.
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The persisted modes override the loaded playlist's own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460672_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saves the loaded list back so the file carries the modes just applied.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            blinker.stop();
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the track resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save, because the EXPAND request already asked
                // the manager to save after expanding.
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460672_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist was published.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev717264.app887919.Audio460672.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only an expansion error needs UI work here, which is stopping the refresh
                    // animation; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
}
