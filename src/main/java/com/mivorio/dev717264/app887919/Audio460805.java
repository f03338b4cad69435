/*
 * Shows a playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * toggles, and per-track actions: set as ringtone, notification or alarm sound, share, download,
 * cache reset and a track-info dialog. The activity binds to AudioService and AudioCacheService in
 * onStart and unbinds both in onStop. Local broadcasts from the audio service, the ringtone
 * service and Audio460805_PlaylistManager drive the UI updates in between. The playlist is either
 * built at once from resource arrays or loaded and expanded by the playlist manager. It is handed
 * to the audio service only when the service holds no playlist or the same one. Shuffle and repeat
 * modes persist in a named preferences file; scroll position and player state go to the activity's
 * own preferences.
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.CacheItem.CacheState;
import com.mivorio.dev717264.app887919.Playlist.AdvanceReason;
import com.mivorio.dev717264.app887919.Playlist.PlaylistSource;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that also listens for row clicks and context-menu requests from its PlaylistAdapter,
 * and for clicks on the player buttons. State lives in instance fields that the lifecycle
 * callbacks, service connections and broadcast receivers all read and write on the main thread.
 * The one exception is CacheSyncTask, which reads those fields from its background pass.
 */
public class Audio460805 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener
{
    /**
     * Context-menu group ids pick the action in onContextItemSelected. Each item added to the menu
     * uses the row position as its item id, so the handler reads the position back from getItemId.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int MENU_ALARM_SOUND_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_DOWNLOAD_GROUP = 11;
    private static final int MENU_QUEUE_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOADS_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_STREAM_GROUP = 15;
    private static final int MENU_PAUSE_AUDIO_GROUP = 16;
    private static final int MENU_STOP_AUDIO_GROUP = 17;
    private static final int MENU_RESET_AUDIO_GROUP = 18;
    private static final int MENU_DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes are runtime-permission request codes and also the values stored in
     * pendingRequestCode. REQUEST_WRITE_SETTINGS is the activity-result code used when the system
     * write-settings screen is opened.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Text and state of the track-info dialog, kept in fields so onSaveInstanceState can write
     * them and onCreate can read them back after recreation. onPrepareDialog fills the dialog
     * views from these values.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is outstanding. Task listeners read it when a result arrives and drop
     * the result if it has been cleared, as onDestroy and the progress dialog's cancel listener
     * do.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose lookup returned TrackMetadata.empty(). isNewHtml compares against
     * it, so a live stream with this URI shows basic info without another lookup.
     */
    volatile String lastBadHtml;

    /**
     * Stays -1 until onCreate fills it from AppTheme.getThemeId. The share handlers later pass it
     * to AppTheme.getAppName for their fallback text.
     */
    int trackIndex = -1;
    /**
     * When true, the next refreshList or service connection that sees both a playlist and a
     * service plays track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Both of these are saved in onSaveInstanceState. refreshNeeded decides whether
     * onCreateOptionsMenu keeps the refresh item.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    /**
     * Set when a refresh progress should be shown but the menu item does not exist yet;
     * onCreateOptionsMenu then applies it.
     */
    private boolean progressPending;
    private boolean retained;
    /**
     * Last text given to setTitleText, kept even when the view is missing. refreshPlayerUi and the
     * receivers compare it with the no_track string.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoader playlistLoader;
    private boolean cacheBound;
    private View trackInfoView;
    private Toast toast = null;
    private int backgroundColor;
    /**
     * Default tint for player controls until applyThemeColors replaces it with a theme or caller
     * color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    private CacheSyncTask cacheTask;

    private AudioService audioService;
    /**
     * The ringtone request and row still waiting on a permission step, or -1 for none. They
     * survive the trip to the write-settings screen or the permission prompt and are reset after
     * every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * bindPending is set as soon as bindService is called, so onStart does not bind twice before
     * onServiceConnected arrives. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private Playlist playlist;
    /**
     * Switches that decide which context-menu entries are offered and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink timer will apply on its next tick; toggled on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The
     * track-info callbacks rely on that.
     */
    private final Handler handler = new Handler();

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; shouldShowAds asks it whether ads may show.
     */
    private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();

    private int rotation = -1;
    /**
     * Track requested through the launch intent's AutoPlayTrack extra, read only on a fresh start.
     * It is used once, by whichever of onServiceConnected or refreshList first has both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService and reconciles its playlist with the one this activity
     * shows.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference, so audioService can still be null
            // here. Each later step checks it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Updates the controls from the service's current state before the playlist sync
            // below.
            refreshPlayerUi();

            // If the service is paused on our playlist, start blinking current time
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // A paused service on our playlist gets the blinking time display, the same cue
                // the Paused broadcast gives.
                if (audioService.getState() == PlaybackState.Paused &&
                        blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service holds a non-empty playlist that is the same playlist, the activity
            // adopts the service's instance so current index and state follow playback. When the
            // service holds none, or an empty one, ours is handed over. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Bring the adapter's playlist back in-sync
                        playlist = servicePlaylist;
                        // Resets the service's start position and turns its auto-play off, so
                        // adopting the playlist does not itself start anything.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // We have a playlist but service does not, copy it
                    audioService.setPlaylist(playlist);
                    // Same reset as above, applied after handing our playlist to the service.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track plays only when the service is stopped, or paused on another
                // playlist. For example, with AutoPlayTrack 3 while the service plays another
                // list, neither condition holds and nothing starts. The request is consumed either
                // way.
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

            // Indicators follow getShuffleMode and getRepeatMode, which prefer the saved
            // preference over the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the bound AudioCacheService, points it at the shared cache file and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The service is switched to the shared cache file first. mergeAndDelete is then given
            // this activity's own cache file name, and only after both does the sync task read
            // cache items.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460805_cache.dat");
            // A new task is created for each connection. Its activity field must be set before
            // execute because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460805.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound makes later code treat the cache service as unavailable.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    //<editor-fold desc="Helper Methods">
    /**
     * Returns a SharedPreferences instance for storing persistent data.
     */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes are kept in this named file. The list position and player state
        // go to the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The blink may have left the time hidden, so after stopping it the view is forced visible
     * again.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share text for an item. The title gets an optional "(artist, album, year)" part
     * that includes only the non-empty pieces. For example, title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)"; album and year alone give "Song (Album, 1999)". Remote
     * items also get a space and their URI appended. An item with no title falls back to its URI.
     * The listening_to format is always applied, even when the text stays empty, including for a
     * null item.
     */
    private String buildTrackTitle(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean showArtist = artist != null && artist.length() > 0;
                final boolean showAlbum = album != null && album.length() > 0;
                final boolean showYear = year != null && year.length() > 0;

                // Build initial title from artist, album, and year
                if (showArtist || showAlbum || showYear) {
                    title = audioItem.title;
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (showAlbum) {
                            title += album;
                            if (showYear) {
                                title += ", " + year;
                            }
                        }
                        else if (showYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                else {
                    title = audioItem.title;
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Called from track-info task listeners. It clears the task and pending item at once, so a
     * late cancel finds nothing to cancel. The dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata md)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Null and the shared TrackMetadata.empty() instance, compared by identity,
                    // both mean there is no stream metadata, so only the item title is shown.
                    if (md == null || md == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {   // SHOUTcast
                        // Stream metadata adds the song title under the item title, separated by a
                        // blank line. It also builds one line each for status, listeners, peak,
                        // maximum and bitrate. A status of 0 selects the offline text and anything
                        // else the online text.
                        String divider = System.getProperty("line.separator");
                        if (md.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + divider + divider + md.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(md.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + divider
                                + getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + divider
                                + getString(R.string.metadata_peak_listeners, md.peakListeners) + divider
                                + getString(R.string.metadata_max_listeners, md.maxListeners) + divider
                                + getString(R.string.metadata_bitrate, md.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; only title, stream data and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this
     * activity's playlist. In every other case the play button shows instead. Both views are
     * looked up lazily.
     */
    private void setPlayingState(boolean playing)
    {
        boolean isCurrentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrentPlaylistPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than the last one whose lookup returned empty metadata.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast and only changes its text, so quick toggles update the message shown. Null
     * or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
     * These setters look their view up only when the cached reference is null. onStop and
     * playTrack null the references to force a new lookup.
     */
    private void setTotalTimeText(String duration)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTimeText(String current)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state and later
     * comparisons still see the latest title.
     */
    private void setTitleText(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Remembers the request and row, then asks the user to open the system write-settings screen
     * for this package. The answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS.
     * Choosing cancel, or dismissing the dialog, drops the pending request.
     */
    private void requestWriteSettingsPermission(final int request, final int trackIndex)
    {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;

        showMessageDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A color of -1 means "take it from the toolbar theme". If the theme attribute is missing,
     * iconColor keeps its previous value. The shuffle and repeat indicators get a secondary shade
     * of that color as their idle tint, and every other control gets iconColor.
     */
    private void applyThemeColors(int themeColor)
    {
        // An explicit theme color is used as icon color, otherwise it comes from the toolbar theme
        if (themeColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeRes);
                themeColor = ThemeUtils.getTextColor(themeContext);
                iconColor = themeColor;
            }
        }
        else {
            iconColor = themeColor;
        }

        // indicatorColor starts equal to iconColor and is replaced only when a toolbar theme
        // exists to derive the secondary shade from.
        indicatorColor = iconColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeRes);
            indicatorColor = ThemeUtils.getSecondaryColor(themeContext, iconColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(iconColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(iconColor);
        }
    }

    /**
     * Step two of the ringtone flow, after write-settings access is confirmed. A granted storage
     * permission sets the sound at once and clears the pending request. Otherwise the runtime
     * request is made, preceded by an explanation dialog when the system says a rationale is due,
     * and the result arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission(final int request, final int trackIndex)
    {
        pendingRequestCode = request;
        pendingTrackIndex = trackIndex;

        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // asked for.
                                    ActivityCompat.requestPermissions(
                                            Audio460805.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        else {
            // A request code other than the three sound types does nothing here, but the pending
            // state is still cleared.
            switch (request) {
            case REQUEST_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid and item found.
     * Live streams are refused for every type, and the ringtone type is refused on devices without
     * telephony. Anything left is handed to SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsRingtone(int index, int setAs)
    {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(setAs)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && setAs == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", setAs);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(setAs)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any type other than
     * ringtone, notification or alarm throws.
     */
    private String getRingtoneTypeName(int setAs)
    {
        int typeNameId;

        switch (setAs) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(setAs));
        }

        return getString(typeNameId);
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier releases are treated as
     * writable and skip the write-settings step.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE counts as absent,
     * which hides the ringtone menu entry and makes setAsRingtone refuse that type.
     */
    private boolean hasTelephony()
    {
        boolean telephony = true;   // Assume it's there if we don't know
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Marks the row as current in our playlist, then asks the service to play it. The item is read
     * through the adapter, so refreshList must have created one first. Nothing is sent when no
     * item or no service exists. startService is used so playback runs beyond this activity's
     * binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling titleView makes refreshPlayerUi treat the title as stale and reload the
            // service's now-playing text.
            titleView = null;

            // Without a binding, the same play intent is used to bind, and the UI refresh happens
            // in onServiceConnected instead.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside tap goes to the cancel listener.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use, with this activity as item-click, context-menu and button
     * listener, and otherwise swaps in the current playlist. It then restores the saved scroll row
     * and consumes any pending auto-play request. Both auto-play branches play only when the
     * service is stopped or paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Audio460805.this,
                    Audio460805.this,
                    Audio460805.this,
                    playlist,
                    R.layout.audio_list_row_audio460805);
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
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicator color. SHUFFLE keeps the current
     * drawable in full iconColor. Any other mode resets to the idle look.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;

            case SHUFFLE:
                color = iconColor;
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist. A SHUFFLE choice reorders our
     * list, and reorders the service's list only when its order differs from ours. Choosing
     * SEQUENTIAL only records the mode; no reordering is done here. The mode is saved under
     * PLAYLIST_MODE with commit, which writes synchronously.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service's playlist only if it is not our own, which was shuffled above
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the idle color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both of the latter in iconColor. Any other mode resets to the
     * idle look.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode even when it is playing another playlist. The mode is also
     * stored on our playlist and saved under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved lookup returns OFF when the key is absent, so it is non-null whenever preferences
     * exist. The playlist and service fallbacks therefore apply only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = getSavedRepeatMode();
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

    private ShuffleMode getShuffleMode()
    {
        // Same precedence as getRepeatMode: saved value, which defaults to SEQUENTIAL, then
        // playlist, then service.
        ShuffleMode mode = getSavedShuffleMode();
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    private ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from the activity's own preferences file, where saveListState wrote it,
     * defaulting to the first row.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. With a playlist
     * present, its player state and current index are saved as well. Nothing is saved before the
     * layout manager exists.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resets the seek bar and the current time to zero but leaves the total time as it is.
     */
    private void clearProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks that the file
     * exists. Without a bound cache service, or with a null or empty name, it returns false.
     */
    private boolean cacheFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track and player state of the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match ours, it must at least be the same
                // playlist as the new one, or the new one is not handed over. In that case the
                // current index is carried over. The service's own index is kept when it still
                // points at the service's current item. Otherwise the item is looked up in the new
                // list, first by indexOf and then by URI. For example, a current item moved from
                // row 4 to row 2 ends up as index 2.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state. A service with no playlist
                // receives the new one directly below.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio460805_activity_title);
    }

    /**
     * A background color of -1 keeps the current controls background. The content color goes to
     * applyThemeColors, where -1 also means "use the theme".
     */
    @Override
    protected void applyColors(int backColor, int contColor)
    {
        if (backColor != -1) {
            backgroundColor = backColor;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(contColor);
    }

    @Override
    protected boolean shouldShowAds()
    {
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds()
    {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio460805_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Back from the write-settings screen. If access was granted and a request and row are
            // still pending, the flow continues with the storage permission check. If access was
            // refused, the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // User clicked one of the playback buttons
    @Override
    public void onClick(View v)
    {
        // Transport buttons route through the service's action intents. Play hands our playlist
        // over first and starts at its current index, or 0 without a playlist. Prev and next go to
        // the service only while it holds our playlist; otherwise they just move our current index
        // and redraw the list.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {   // Play button
                    // Before the service connects, audioService is null and a play tap does
                    // nothing.
                    if (audioService != null) {   // Start audio service
                        audioService.setPlaylist(playlist);   // Tell the service what we want played
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio460805_activity_title);
                    }
                }
                break;

                case R.id.pause: {   // Pause button
                    if (audioService != null) {   // Pause audio service
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop: {   // Stop button
                    if (audioService != null) {   // Stop audio service
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.prev: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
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
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                // Shuffle toggles between its two modes. SEQUENTIAL turns it on, and any other
                // mode turns it off.
                case R.id.indicator_shuffle: {
                    ShuffleMode mode = getShuffleMode();
                    if (mode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, then ALL_TRACKS
                    // back to OFF, with a toast for each step.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                    }
                }
                break;
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Activity Standard Methods">
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the views and recycler must exist before the playlist is built,
        // because refreshList uses both, and the saved state must be read before the track-info
        // flags decide the playlist's maximum age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460805_activity_title);

        // With inflatedId set to NO_ID, the inflated controls keep the root id from the
        // music_controls layout, which applyColors later looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {   // Play button
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {   // Pause button
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Prepare recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a full relayout when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (trackIndex == -1) {
            trackIndex = AppTheme.getThemeId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A dialog that was showing, or a lookup that was in progress, both set
            // trackInfoPending. That forces a fresh playlist load instead of the one-day cache.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title so the header does not flash the default text before the
            // service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is idle, an expandable playlist is loaded through the manager,
        // while a static one is built from the resource arrays and shown at once. If the manager
        // is busy, its result arrives later as a broadcast to the receiver registered in onStart;
        // an expansion in progress shows the refresh progress now.
        if (!Audio460805_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460805_track_types, R.array.Audio460805_track_files);
            if (playlistExpandable) {   // Automatic, get from server or cache
                refreshNeeded = true;   // Make refresh action available
                // 24 hours, or always reload while track info is involved
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {   // Static resource
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460805/playlist_223";
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Audio460805_track_files,
                        R.array.Audio460805_track_titles,
                        R.array.Audio460805_track_descriptions,
                        R.array.Audio460805_track_types);
                // The static playlist takes the saved shuffle and repeat modes and records this
                // class as its owner.
                resources.source = PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        }
        else {   // Managed playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460805_track_types, R.array.Audio460805_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio460805_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the player controls take their colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After the activity was stopped, the manager's saved status decides the next step.
        // EXPANDED asks for a fresh expansion, SAVED reloads with the one-day age limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460805_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
    public void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one guard so that onStop can unbind them together. Binding
        // with BIND_AUTO_CREATE creates each service for the binding; playback itself is started
        // later through startService.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev717264.app887919.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start registers exactly once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection completes, so at first it usually shows the idle no-track
        // state; onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll row and player state every time the activity leaves the foreground.
        saveListState();

        retained = false;
    }

    /**
     * Rebuilds the player strip from the service. The seek bar is looked up every time because
     * onStop clears it. When the service holds our playlist, the seek range, position, time texts
     * and play or pause button are all taken from it. The title is replaced only if the view was
     * reset or still shows nothing or no_track. Otherwise every control is reset to idle, the
     * blink stops and the list is redrawn.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String sb = audioService.getNowPlayingText();
                        setTitleText(sb);
                    }

                    int pos = audioService.getCurrentPosition();
                    String sc;
                    // A position of -1 from the service is shown as 0 and 0:00, and the same rule
                    // applies to a duration of -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        sc = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        sc = "0:00";
                    }
                    setCurrentTimeText(sc);

                    int duration = audioService.getDuration();
                    String sd = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(sd);

                    // Starts the once-per-second updater; it reschedules itself only while the
                    // service is still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int i, boolean b) {
                        // Only changes made by the user seek, and they reach the service only
                        // while it holds our playlist. Programmatic updates from the updater and
                        // broadcasts are ignored.
                        if (b) {   // User change
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(i);
                                }
                                String pos = TimeFormatter.format(i);
                                setCurrentTimeText(pos);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                setPlayingState(audioService.isPlaying());
            }
            else {   // No audio service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // While the manager is expanding, it holds the playlist and saves it itself, so nothing is
        // saved here.
        if (playlistExpandable && !Audio460805_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the cache loop at its next isCancelled check and keeps onPostExecute
        // from redrawing a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together, matching how onStart binds them together under
        // the same flags.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * Each tick flips the current-time view between visible and invisible, starting with invisible
     * because blinkVisible begins false. It is started when playback on our playlist pauses, and
     * stopBlink makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time text once per second. It reposts
     * itself only while the service reports playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    String time = TimeFormatter.format(pos);
                    setCurrentTimeText(time);
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change retention; onPause resets the flag.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist.
     * @param maxAge The maximum saved age of the playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager service loads the named JSON file if it is no older than maxAge, and answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A maxAge of 0 is used when track info must
        // be reloaded.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.action.LOAD", null,
                this, Audio460805_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460805_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the PlaylistManager service to be saved.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.action.SAVE", null,
                this, Audio460805_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460805_playlist.json");

        // The intent carries only the file name. The playlist itself is handed over through the
        // manager's static setter, which must happen before startService.
        Audio460805_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandRefreshAction()
    {
        // The menu item is expanded when it exists; otherwise the request is remembered in
        // progressPending and applied in onCreateOptionsMenu. The flag survives recreation through
        // the saved state.
        progressPending = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            return;
        }

        // No menu item yet, start the progress once the menu is created
        progressPending = true;
    }

    private void collapseRefreshAction()
    {
        // Collapses the refresh progress and drops any remembered request to show it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Asks the PlaylistManager service to expand the playlist from the
     * track resources and save it afterwards.
     */
    private void expandPlaylist()
    {
        // A playlist shell with name, source, saved modes and owner is passed through the static
        // setter. The intent carries the resource ids of the track arrays and the file name.
        // SAVE_AFTER_EXPANDING asks the manager to save the result, and the outcome arrives as
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460805_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460805/playlist_223";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460805_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460805_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460805_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460805_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460805_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460805_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Clearing pendingTrackInfoItem also makes any listener that still fires drop its result,
        // since the listener checks that field first.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the dialog shows;
        // otherwise the last stored value is kept. onPrepareDialog applies it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate and onCreateOptionsMenu restore the refresh-action state after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The row comes from pendingTrackIndex stored before the prompt. An empty result array,
        // which comes from an interrupted request, or a denial does nothing. The pending state is
        // cleared for every request code, including ones passed to super.
        switch (requestCode) {
        case REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    //</editor-fold>

    //<editor-fold desc="Menu Methods">
    //<editor-fold desc="Create Menu">
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item always shows in the action bar with its icon.
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        }
        else if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only for expandable playlists. A progress start that was
        // remembered before the menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If there is a pending request to start the progress, do so now
            if (progressPending) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    //</editor-fold>

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row. Each carries its row position as item id, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Show share options
            if (shareEnabled) {
                menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position, as set in onCreateItemContextMenu.
        int position = item.getItemId();

        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
            case MENU_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    // The sound flow has up to three steps: write-settings access, then storage
                    // permission, then SetRingtoneService. For example, without write access the
                    // settings screen opens first, onActivityResult resumes with
                    // checkStoragePermission, and that finally calls setAsRingtone.
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case MENU_NOTIFICATION_SOUND_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case MENU_ALARM_SOUND_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case MENU_SHARE_GROUP:
                if (shareEnabled) {
                    Intent sendIntent = null;   // Null no share

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The share text comes from buildTrackTitle; the app-name fallback
                            // applies only when that text is empty.
                            String title = buildTrackTitle(selectedItem);
                            if (title.length() == 0) {
                                String payload = AppTheme.getAppName(this, trackIndex);
                                title = getString(R.string.listening_to, payload);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");   // Simple text message
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOADS_GROUP:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case MENU_PLAY_GROUP:
            case MENU_STREAM_GROUP:
                playTrack(position);

                getEventName();
                getString(R.string.Audio460805_activity_title);
                break;

            case MENU_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep the play and playlist-load
                        // PendingIntents separate. Otherwise PendingIntents with the same
                        // component and code would be treated as one.
                        int playRequestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        String pln = selectedItem.title;

                        Intent intent = new Intent(
                                "com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460805_PlaylistManager.getActionPrefix());
                        if (pln != null && !pln.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", pln);
                        }
                        // The load intent is wrapped as its own PendingIntent and placed inside
                        // the play intent.
                        Intent plmi = Audio460805_PlaylistManager.createLoadIntent(this, "Audio460805_playlist.json");
                        // The service loads the playlist through this pending intent when it starts
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        plmi,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playRequestCode,
                                intent,
                                0);
                        if (pendingIntent != null) {
                            // With a bound cache service, the download is requested directly and
                            // fires the play intent when done. Otherwise the cache service is
                            // started with a DOWNLOAD intent carrying the same auto-play intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio460805_activity_title);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_QUEUE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Queues the item without auto-play. It uses the same
                    // bound-service-or-start-intent choice as a direct download.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_DELETE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_PAUSE_AUDIO_GROUP: {
                // Pause and stop act only when the service holds our playlist and the chosen row
                // is its current track.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case MENU_STOP_AUDIO_GROUP: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case MENU_RESET_AUDIO_GROUP: {
                boolean refresh = false;

                // For the service's current track the playback is rewound to 0 as well. In both
                // cases the cache item size is set to 0 and the list is redrawn. Without a cache
                // service, a row that is not current changes nothing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case MENU_TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Only records the item and shows the progress dialog. The lookup itself
                        // starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
            }

            // Every recognised group returns true. An unknown group or a NO_POSITION id goes to
            // super.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // The scroll position is saved before the playlist is rebuilt, so refreshList can restore
        // it afterwards.
        case R.id.refresh: {
            // Save list state
            saveListState();

            expandPlaylist();

            getEventName();
            getString(R.string.Audio460805_activity_title);
        }
        handled = true;
        break;

        case R.id.share: {
            String title = "";

            // A prepared service supplies the share text, using its now-playing text unless that
            // is empty or no_track, plus the URI of a remote current item. Without it the
            // playlist's current item is used. Empty text falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String payload = audioService.getNowPlayingText();
                if (payload != null && payload.length() > 0 &&
                        !payload.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, payload);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item1.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    title = buildTrackTitle(item1);
                }
            }

            if (title.length() == 0) {
                String payload = AppTheme.getAppName(this, trackIndex);
                title = getString(R.string.listening_to, payload);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");   // Simple text message
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(sendIntent);
        }
        handled = true;
        break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL,
                    null);
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE,
                    null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat items act only with a playlist; without one, super handles the item.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF,
                        null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK,
                        null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS,
                        null);
                handled = true;
            }
            break;

        case R.id.goto_current_track: {
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;
        }
        break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // A handled item returns true without consulting super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Puts the check mark on the menu item for the current shuffle mode and, below, the
        // current repeat mode; both come from the saved preferences first.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                menuItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //</editor-fold>

    //<editor-fold desc="Dialog Methods">
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

        case DIALOG_TRACK_INFO: {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int id) {
                                   // Both dismiss paths clear showingTrackInfo, so a later
                                   // recreation does not reopen the dialog.
                                   showingTrackInfo = false;
                               }
                           }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    });
            dialog = builder.create();
        }
        break;

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops a running lookup and removes the dialog. With no task, the dialog
            // just closes and pendingTrackInfoItem stays set.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Nothing is filled unless a lookup result has been stored and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView text;

            text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // A missing or empty title shows the track_has_no_title text.
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown only when its stored value is
            // non-empty, and hidden otherwise.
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

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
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

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                    // The saved scroll offset is applied only when a description exists. It is
                    // posted so the scroll happens after the new text is laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
        break;

        case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = pendingTrackInfoItem;
            // With no pending item there is nothing to look up. The dialog removal is posted
            // rather than done inside this prepare callback.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // A live stream is looked up only if its URI differs from the last empty result;
            // otherwise the basic info shows at once. Both listeners record an empty result in
            // lastBadHtml before showing it.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata md) {
                            final AudioItem item = pendingTrackInfoItem;
                            if (item != null) {
                                if (md == TrackMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, md);
                            }
                        }
                    };
                    trackInfoTask = new StreamInfoTask(listener);
                    ((StreamInfoTask) trackInfoTask).execute(item.uri);
                }
                else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            }
            else {
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata md) {
                        final AudioItem item = pendingTrackInfoItem;
                        if (item != null) {
                            if (md == TrackMetadata.empty()) {
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, md);
                        }
                    }
                };
                // Asset paths are prefixed with the playlist folder, or the fixed folder name
                // without a playlist. For example, a folder of "Audio460805/playlist_223" and a
                // URI of "a.mp3" open "Audio460805/playlist_223/a.mp3".
                if (item.isAsset()) {
                    trackInfoTask = new AssetInfoTask(listener);
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio460805/playlist_223";
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(uri));
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still shows title and
                        // description, without running a task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                else {  // remote
                    // Any item that is neither a live stream nor an asset is looked up by its URI.
                    trackInfoTask = new RemoteInfoTask(listener);
                    ((RemoteInfoTask) trackInfoTask).execute(item.uri);
                }
            }
        }
        break;
        }
    }
    //</editor-fold>

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //<editor-fold desc="Services">
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; every playlist, service and cache access below
         * goes through it.
         */
        Audio460805 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null &&
                    activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {   // Have service
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If the service holds another playlist, samePlaylist is false, and that alone
                    // makes every item non-current in the checks below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean matches = item.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheItem(key)) {
                                CacheItem ci = activity.cacheService.getCacheItem(key);

                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // state without the flag becomes downloaded if the file exists, or
                                // NONE if it does not.
                                if (ci.downloaded) {
                                    boolean found = cacheEnabled && activity.cacheFileExists(ci.fileName);
                                    if (!found) {
                                        activity.cacheService.setItemDownloaded(key, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheState.DOWNLOADED) {
                                    boolean found = cacheEnabled && activity.cacheFileExists(ci.fileName);

                                    if (found) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheState state = ci.state;
                                // With auto-download on, queued items are queued again when they
                                // are downloadable and not live. A PLAYING or STREAMING state on
                                // any item other than the service's current one becomes STOPPED.
                                if (downloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !matches)) {
                                    activity.cacheService.setItemStatus(key, CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves its state alone.
                            if (samePlaylist && matches) {
                                CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(key, state);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                    activity.cacheService.setItemStatus(key, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {   // No service
                    // Without an audio service only the file checks run; playback states are left
                    // untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasCacheItem(key)) {
                                boolean found;
                                CacheItem ci = activity.cacheService.getCacheItem(key);
                                if (ci.downloaded) {
                                    found = cacheEnabled && activity.cacheFileExists(ci.fileName);
                                    if (!found) {
                                        activity.cacheService.setItemDownloaded(key, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheState.DOWNLOADED) {
                                    found = cacheEnabled && activity.cacheFileExists(ci.fileName);
                                    if (found) {
                                        activity.cacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always the Boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled() &&
                    updated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns audio service broadcasts into player-strip updates. Every action is ignored unless the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {   // Not our business
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                PlaybackState ps = PlaybackState.valueOf(state);
                switch (ps) {
                case Playing:
                    refreshPlayerUi();
                    setPlayingState(true);
                    stopBlink();
                    break;

                // Preparing already shows the pause button and resets the progress, before any
                // position is known.
                case Preparing:
                    if (audioService != null) {
                        String sb = audioService.getNowPlayingText();
                        setTitleText(sb);
                    }
                    setPlayingState(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Paused:
                    setPlayingState(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Stopped:
                    clearProgress();
                    setPlayingState(false);
                    stopBlink();
                    // A stop clears the title unless it already shows no_track.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. Text arriving while the service is
                // stopped and the title shows something else blanks the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors replace the title text and stay until the next state or text update.
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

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

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace ours, take the saved
     * shuffle and repeat modes, go through syncServicePlaylist, and redraw the list and
     * indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlayer = true;
                // && binds tighter than ||, so startPlayer is false only without a service, or
                // when the service holds a playlist different from our previous one. A service
                // with no playlist leaves it true. The test runs before playlist is replaced.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // The service is missing or holds another playlist
                    startPlayer = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio460805_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again with the modes just applied.
                    savePlaylist();
                    if (startPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshing here shows the service state for the new playlist right away,
                    // including the blink for a paused service.
                    refreshPlayerUi();

                    // If the service is paused on our playlist, start blinking current time
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == PlaybackState.Paused &&
                                blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build one from the resource files
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded playlist, but the result is not saved again here,
                // because the expansion request asked the manager to save it. The refresh progress
                // is collapsed even when no playlist came back.
                boolean startPlayer = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // The service is missing or holds another playlist
                    startPlayer = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist instance = Audio460805_PlaylistManager.getCurrentPlaylist();
                if (instance != null) {
                    playlist = instance;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            }
            else if ("com.mivorio.dev717264.app887919.Audio460805.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by collapsing the refresh progress.
                // Enum.valueOf throws for a status name PlaylistStatus does not define.
                String error = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }
    //</editor-fold>
}
