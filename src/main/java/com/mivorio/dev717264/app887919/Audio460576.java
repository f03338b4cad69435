/*
 * Runs a screen that lists one audio playlist above a bar of player controls, and relays the
 * user's actions to a bound playback service and a bound download-cache service. onStart binds
 * both services and registers local broadcast receivers, and onStop undoes all of this. The
 * playlist is either built straight from resource arrays or loaded, saved and expanded by
 * Audio460576_PlaylistManager, which hands the result back through a static slot and a broadcast.
 * Playback state returns through AudioServiceReceiver broadcasts, which drive the seek bar, the
 * time labels, the title and the play/pause buttons. Shuffle and repeat modes persist in shared
 * preferences.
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
 * Serves as the click listener for the control bar buttons and as both row callbacks of
 * PlaylistAdapter, so the controls and the list rows all report back to this one instance.
 */
public class Audio460576 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Dialog ids given to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
     * it in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen started by requestSettingsPermission;
     * onActivityResult matches on it. It differs from the permission request codes 1 to 3, which
     * go to onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Request codes for the storage permission, one per kind of sound.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each of these values is stored in pendingRingtoneType and also passed as the requestCode of
     * requestPermissions, so onRequestPermissionsResult can map it back to the matching
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    // Context menu groups.
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * Each menu item uses one of these as its group id and the playlist position as its item id;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_ITEM = 11;
    private static final int CONTEXT_MENU_CACHE_ITEM = 12;
    private static final int CONTEXT_MENU_REFRESH_ITEM = 13;
    private static final int CONTEXT_MENU_LISTEN_TO_ITEM = 14;
    private static final int CONTEXT_MENU_PLAY_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK_ITEM = 17;
    private static final int CONTEXT_MENU_REWIND_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_ITEM = 19;
    /**
     * 86,400,000 ms is 24 hours. It is passed as the maximum age when the saved playlist file is
     * loaded through the playlist manager.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means not resolved yet; onCreate fills it from AppTheme, and the share actions use it to
     * look up the app name.
     */
    int themeId = -1;
    /**
     * Vertical scroll offset of the description in the track info dialog. onSaveInstanceState
     * reads it from the live view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings back the sections of the track info dialog, and onPrepareDialog hides
     * any section whose string is null or empty. showTrackInfo sets artist, album and year to "",
     * so those sections stay hidden unless values come back from saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info was asked for from the context menu. onPrepareDialog reads it to pick and
     * start a lookup task, showTrackInfo or a cancel clears it, and it is saved as a parcelable so
     * the lookup restarts after the activity is recreated.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup that is running, if any. The progress dialog's cancel listener and onDestroy cancel
     * it through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewTrackTitle; when they are equal, the stream lookup
     * is skipped and empty metadata is shown instead. Within this class it is only read back from
     * the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up. Its OK and cancel listeners clear it, and onCreate
     * uses it to pick a zero maximum playlist age.
     */
    boolean showingTrackInfo;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
     * whether ads may be shown.
     */
    private static MivorioActivity.AdGate sMivorioHelper = new MivorioActivity.AdGate();
    /**
     * Playlist that the list shows. onServiceConnected may swap it for the service's own instance
     * when both hold the same playlist, and after that the two share one object.
     */
    private Playlist playlist;
    private PlaylistLoader cacheItemInfo;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods null-check
     * it, because it is null until the first connection.
     */
    private AudioService audioService;
    /**
     * Together with pendingTrackIndex, this holds a "set as sound" request across the settings
     * screen and the permission dialogs; -1 in either means no request is pending. Each outcome
     * resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a title may be replaced, and it is saved under StatusText.
     */
    private String currentTrackTitle;
    /**
     * Created lazily and then reused, so each showToast call sets new text on the same Toast
     * rather than making another one.
     */
    private Toast toast = null;
    /**
     * Default tints. applyThemeColors replaces both: active colours the enabled controls, and
     * inactive colours the shuffle icon and repeat icon when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int accentColor;
    /**
     * Set only after onServiceConnected runs. bindRequested is set as soon as bindService is
     * called, so onStart does not bind twice and onStop still unbinds a connection that is not yet
     * established.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Feature switches for the context menu entries and the share action; each is checked both
     * when the menu is built and when an entry is picked.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShareItem = true;
    private boolean showShareAction = true;
    /**
     * Computed from the track resource arrays by Playlist.isExpandable. When true, the playlist
     * goes through the manager's load, expand and save cycle and the refresh action is kept. It is
     * saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the service and the playlist are ready; it is
     * cleared once it has been acted on.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from a configuration-change retain until the next onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is set. It survives recreation through
     * the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private AudioCacheService audioCacheService;
    /**
     * Started each time the cache service connects, and cancelled in onStop.
     */
    private PlaylistCacheSyncTask playlistCacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the time-label blink; flipped on each tick of progressBlinker.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread even when a lookup callback arrives from elsewhere.
     */
    private final Handler mainHandler = new Handler();
    private TextView trackTitleView;
    /**
     * Blinks the current-time label while playback is paused. startTimeBlink starts it, and
     * showStatusText stops it and forces the label visible so it is never left hidden halfway
     * through a blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the previous phase and then flips it, so the label alternates between
                // visible and invisible on each tick.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is read only on a fresh
     * creation, and -1 means none. Whichever of onServiceConnected and refreshPlaylistAdapter
     * first has both a playlist and the service consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder that holds a reference to the service; the service
            // instance comes from that reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Controls are refreshed right away so the seek bar and buttons reflect the service's
            // state before the playlists are reconciled below.
            updateControls();
            // If the service is already paused on this playlist, the time label starts blinking so
            // the paused state shows without waiting for a broadcast.
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist
                // without starting playback; the start position is reset and autoplay is switched
                // off.
                if ((playerPlaylist == null) || (playerPlaylist.size() == 0)) {
                    // Copy the playlist to the player.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    // Update the local playlist from the one in the player.
                    playlist = playerPlaylist;
                    // The two sides now share one playlist object, so a current index or player
                    // state changed by the service is what the list shows; the adapter is pointed
                    // at it as well.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // A requested track starts only if the service is stopped, or is paused on some
                // other playlist, so a track already playing from this playlist is not restarted.
                // For example, if the activity is launched with AutoPlayTrack 3 while this
                // playlist is playing, nothing restarts, but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Icons are refreshed after any playlist swap. getShuffleMode and getRepeatMode read
            // the stored preferences first, so the icons follow the stored choice.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Makes audio_cache.dat the active cache, then merges this activity's own cache file
            // into it and deletes that file, so every connection folds the per-activity data into
            // the shared cache.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460576_cache.dat");
            // The sync task needs the cache service, so it starts here rather than in onStart. Its
            // activity field has to be set before execute, because doInBackground reads the
            // playlist and the services through it.
            playlistCacheSyncTask = new PlaylistCacheSyncTask();
            playlistCacheSyncTask.activity = Audio460576.this;
            playlistCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheItemInfo = null;
        }
    };
    /**
     * Updates the seek bar and the time label once, then posts itself again a second later for as
     * long as the service reports playing; once playback ends, the chain ends.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists the
     * request is only remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a later onCreateOptionsMenu does not show progress
     * again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call because onStop clears the field. When the service holds
     * this playlist, the seek bar is enabled and the range, position, times, title and buttons are
     * read from the service. Otherwise everything resets to zero and the no_track title, and the
     * list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only read once the service reports prepared; before
                // that the bar stays at 0 but remains enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no title is set, or the
                    // placeholder is showing. A title set by a broadcast or an error is therefore
                    // kept, while playTrackAt clears trackTitleView to force a refresh.
                    if ((trackTitleView == null) || (currentTrackTitle == null) || currentTrackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 means that no position is available.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = formatTime(position);
                    } else {
                        // Default to 0 / 0:00.
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    // Example: a duration of 0 or more is formatted with TimeFormatter, while -1
                    // shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = formatTime(duration);
                    } else {
                        // Default to 0:00.
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    // Starts the once-a-second update chain only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. Only changes made by the user
                // seek, and only when the service holds this playlist; the label follows the thumb
                // whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service is known to be non-null in this branch, because isPlayingPlaylist
                // requires it.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                // Rows are redrawn so that none of them still shows a playing state for this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the action and the file name. The playlist itself is handed to the
     * manager through setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.action.SAVE", null, Audio460576.this, Audio460576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460576_playlist.json");
        Audio460576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the label visible, so it is not left invisible when the blink
     * stops halfway.
     */
    private void showStatusText() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Re-finds the seek bar if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons are drawn from getShuffleMode and getRepeatMode, which read the stored
     * preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds the text for "listening to". The title comes first, followed by album, artist and
     * year in brackets, joined by commas and leaving out the empty ones. For example, title Song,
     * empty album, artist Band and year 1999 give "Song (Band, 1999)". With no title the uri is
     * used instead, and with neither an empty string is passed to the listening_to format.
     */
    private String buildShareTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                String text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                trackTitle = text;
                // A remote item also gets its uri after a space, so the shared text includes the
                // stream address.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Loading runs in the manager service, and the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The given age limit is passed
     * along as an extra.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.action.LOAD", null, Audio460576.this, Audio460576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460576_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the lookup task's listener. It clears the task state at once, then posts the
     * dialog work to the main handler so the progress dialog is removed and the info dialog is
     * shown on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String trackShoutcast = "";
                    // With no metadata, or the empty marker, only the item title is shown and the
                    // stream section stays hidden because trackShoutcast stays "".
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        // When the metadata has a song title, it goes below the item title after a
                        // blank line; otherwise the item title is shown alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
                        // A non-zero status picks the online text, and zero picks offline; the
                        // listener counts and the bitrate are filled into format strings and
                        // joined one per line.
                        String onlineText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenerCount = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackShoutcast = onlineText + eol
                                + listenerCount + eol
                                + peakListeners + eol
                                + maxListeners + eol
                                + bitrate;
                    }
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The new dialog starts at the top of its description rather than at a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackTitle(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist first, shuffling it if the mode is SHUFFLE. The
     * service's playlist is shuffled only if its order differs from the local one, so when both
     * are the same object, as after onServiceConnected adopts it, it is not shuffled twice. The
     * choice is then stored under PLAYLIST_MODE with a synchronous commit, and a toast is shown
     * only if a message was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                if ((playlist == null) || (!svcPlaylist.hasSameOrder(playlist))) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE only recolours the icon and keeps its current drawable, while the other modes reset
     * the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the active tint,
     * and OFF and any other value use the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the icon, and stores it under
     * REPEAT_MODE with a synchronous commit; a toast is shown only if a message was given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Both buttons share one listener that switches on which; dismissing with back or by tapping
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running and the service holds this playlist;
     * if both views exist, exactly one of play and pause is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise the service
     * turns the name into a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri, and false when it equals lastBadHtml; in every other case a stream
     * lookup goes ahead.
     */
    private boolean isNewTrackTitle(String trackTitle) {
        return (trackTitle != null) && !trackTitle.equals(lastBadHtml);
    }

    /**
     * Stores the request first so the asynchronous permission result can find the track. The
     * permission request code is the ringtoneType itself, 1 to 3, which is what
     * onRequestPermissionsResult switches on. If storage access is already granted, the sound is
     * set at once and the pending state is cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the user confirms before the request is
            // made; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read rather than the parameter, because this
                                // listener runs later, when the dialog button is pressed.
                                ActivityCompat.requestPermissions(Audio460576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio460576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the request codes to RingtoneManager types. Example: REQUEST_SET_ALARM_SOUND,
            // which is 3, becomes TYPE_ALARM.
            switch (ringtoneType) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's playlist does not match the old local one and is not the same playlist as the
     * new one, the method returns and leaves the service's playlist alone. When it is the same
     * playlist, the playing track's index is found in the new list, and then the player state is
     * copied and the playlist handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.prepare();
                if (!servicePl.matches(playlist)) {
                    if (!servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the
                    // item the service is playing; otherwise the playing item is looked up in the
                    // new list, first as an item and then by uri. For example, if the service
                    // plays the item at index 2 but its playlist has index 4 as current, the item
                    // is searched for and its new index is used.
                    int index = servicePl.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service and a new playlist exist and the early return was not
            // taken, including when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Stores the request, then asks the user to open the system screen where this app may be
     * allowed to change system settings. The result comes back through onActivityResult, which
     * continues with requestRingtonePermission if the right was granted.
     */
    private void requestSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user allow this app to modify system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri naming this app, so the settings screen opens on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * An accentColor of -1 means the active colour is taken from the text colour of the toolbar
     * theme; if the theme has no toolbar style, the current activeColor is kept. The inactive
     * colour is derived from the active one through the same theme and falls back to the active
     * colour itself. Every control is then tinted.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        // Starts equal to the active colour, so that without a toolbar style the shuffle and
        // repeat icons use the active tint.
        this.inactiveColor = this.activeColor;
        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item and an item that is
     * not a live stream, and shows a toast for whichever fails first. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type, and its result comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be set as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type depends on isPhoneIdle; notification and alarm
                        // sounds skip that check.
                        if (isPhoneIdle() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local playlist's cursor, then asks the service to play that index. The item comes
     * from the adapter, so nothing plays when no adapter is set or the adapter has no item there.
     * trackTitleView is cleared so that updateControls shows the new track's title. If the service
     * is not bound yet, the same intent is used to bind it, and onServiceConnected refreshes the
     * controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio460576.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setTrackTitle(String title) {
        currentTrackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value; setAsRingtone, which calls it, receives only those three from this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Lowercases the literal Audio and appends _event, giving audio_event.
     */
    private static String logPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist that has a name, the current modes and an owner class but no tracks, and
     * parks it in the manager's static slot. The manager is then asked to fill it from the four
     * resource arrays and to save the result afterwards. Progress shows until a PLAYLIST_EXPANDED
     * broadcast arrives or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460576_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio460576.this);
        expander.name = "Audio460576/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio460576.this.getClass().getName();
        Audio460576_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460576_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460576_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460576_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460576_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460576_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both row listeners;
     * later calls only point the existing adapter at the current playlist. The saved scroll
     * position is then restored. When a service is bound, a pending autoplay request is carried
     * out with the same stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio460576.this, Audio460576.this, Audio460576.this, playlist, R.layout.audio_list_row_audio460576));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track and no first-track flag there is nothing to start, so
                // the method returns without touching the flag.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Private file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the getPreferences
     * file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first, with OFF as its default. The playlist, the service and
     * the OFF fallback apply only when loadRepeatMode returns null, which happens only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same order as getRepeatMode: the stored preference with SEQUENTIAL as its default, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant; setRepeatMode writes mode.name(), so the value it stores reads back as the
            // same constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top if none was saved.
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
     * Saves the first fully visible row, using 0 when none is fully visible. The playlist's player
     * state and current index are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = Audio460576.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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
     * The central check that the bound service is playing this screen's playlist. The seek bar,
     * the buttons, the broadcasts and prev/next all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 (API 23) the app needs a runtime grant to write system settings; on older
     * versions this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE. A device with no phone radio therefore gets false, which hides the ringtone menu entry
     * and makes setAsRingtone refuse the ringtone type.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setAsRingtone checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * An accentColor of -1 leaves the control bar background as it is. The second colour goes to
     * applyThemeColors, where -1 means the colour is derived from the toolbar theme.
     */
    @Override
    protected final void applyColors(int accentColor, int accentColor2) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(accentColor2);
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. Track info
     * is offered only for a non-null item. The ringtone entry also needs isPhoneIdle to be true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneIdle()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShareItem) {
                menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other tap plays that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            logPlaybackEvent();
            getString(R.string.Audio460576_activity_title);
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460576_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sMivorioHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class reloads its ads first, then the banner inside contentAdLayout is loaded
     * again.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Returning from the write-settings screen, the right is checked again. If it was granted and
     * a request is still pending, the flow goes on to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at the local current index, or at
            // 0 if there is no playlist, with PLAYER_TYPE 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio460576.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logPlaybackEvent();
                    getString(R.string.Audio460576_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio460576.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio460576.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, and nothing
                // plays.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio460576.this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio460576.this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Steps through the modes as OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; ids of -1 and unknown
        // groups go to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(position);
                        if (info != null) {
                            // Stores the item and opens the progress dialog; the lookup task
                            // itself is started from onPrepareDialog.
                            pendingTrackInfoItem = info;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    if (allowRingtone) {
                        // If the app can already write system settings, the flow goes straight to
                        // the storage permission; otherwise the settings screen comes first, and
                        // onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_ITEM:
                    if (allowShareItem) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String trackTitle = buildShareTitle(shareItem);
                                // buildShareTitle wraps its text in the listening_to format, so
                                // the app-name fallback is used only if that formatted text is
                                // empty.
                                if (trackTitle.length() == 0) {
                                    String appName = AppTheme.getAppName(this, themeId);
                                    trackTitle = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_AND_PLAY_ITEM:
                    if (playlist != null) {
                        final AudioItem cacheItem = playlist.getItem(position);
                        // Only items that can be downloaded and are not live streams are cached.
                        if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags of 0, a matching PendingIntent that already exists would be
                            // returned unchanged, so reusing a code could keep another track's
                            // extras.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = cacheItem.title;

                            // Set up the command to start playing the track.
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460576_PlaylistManager.getPrefsName());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }
                            // A nested PendingIntent that reloads the saved playlist file travels
                            // with the play intent.
                            Intent loadIntent = Audio460576_PlaylistManager.createLoadIntent(Audio460576.this, "Audio460576_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent openPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (openPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the same
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true, openPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", openPendingIntent);
                                    startService(intent);
                                }
                                logPlaybackEvent();
                                getString(R.string.Audio460576_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Queues the download without autoplay, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_REFRESH_ITEM:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem refreshItem = playlist.getItem(position);
                        if (refreshItem != null) {
                            // Cancels any download of that item's uri in the cache service.
                            audioCacheService.cancelDownload(refreshItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_LISTEN_TO_ITEM:
                case CONTEXT_MENU_PLAY_ITEM:
                    playTrackAt(position);
                    logPlaybackEvent();
                    getString(R.string.Audio460576_activity_title);
                    break;
                case CONTEXT_MENU_PAUSE_PLAYBACK_ITEM:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing; otherwise nothing is sent.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio460576.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_PLAYBACK_ITEM:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio460576.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_REWIND_ITEM:
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        // For the track that is playing, the player seeks to 0; for any track, the
                        // cache's size record is set to 0 if the cache service is bound. The list
                        // is redrawn only if one of these happened.
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adp = recyclerView.getAdapter();
                            if (adp != null) {
                                adp.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_ITEM:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart registers the receivers with it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460576_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout rather than
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio460576.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio460576.this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio460576.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio460576.this);
        }

        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(Audio460576.this);
        }
        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(Audio460576.this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler, because it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info dialog and the status fields after recreation; a restored
        // pending item means a lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh creation, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file and arrives later by broadcast; any other playlist is built here from the
        // resource arrays and shown at once. If a load is already running, only the refresh action
        // and the progress state are set up.
        if (!Audio460576_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460576_track_types, R.array.Audio460576_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = MAX_PLAYLIST_AGE_MILLISECS;
                // While the track info dialog is open or its lookup is pending, a maximum age of 0
                // is passed instead of 24 hours.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio460576.this);
                expander.name = "Audio460576/playlist_20";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(Audio460576.this, R.array.Audio460576_track_files, R.array.Audio460576_track_titles, R.array.Audio460576_track_descriptions, R.array.Audio460576_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = Audio460576.this.getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460576_track_types, R.array.Audio460576_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460576_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the colours are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView, where onPrepareDialog and
     * onSaveInstanceState find it; OK and cancel both clear showingTrackInfo. Cancelling the
     * progress dialog cancels the lookup and removes the dialog, but only when a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Shows share as an action icon when it is enabled, and keeps the refresh item only when
     * needRefreshAction is set. A progress request stored before the menu existed is replayed once
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup keeps its listener from calling showTrackInfo after the activity
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistAdapter scrolls back to it
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                logPlaybackEvent();
                getString(R.string.Audio460576_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // If the service is prepared, its now-playing text and, for a remote item, its uri are
            // used. Otherwise the local current item goes through buildShareTitle. The app name is
            // the last fallback.
            case R.id.share: {
                String trackTitle = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = buildShareTitle(audioItem);
                }
                if (trackTitle.length() == 0) {
                    String appName = AppTheme.getAppName(this, themeId);
                    trackTitle = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio460576.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means restoreListPosition finds the position on the next load or
        // expansion.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section has a heading, a divider line and a text view, and all three are
                // shown together or hidden together depending on whether the matching string is
                // empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String dialogTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(dialogTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the dialog's layout is measured;
                                // scrolling earlier could be clamped to zero.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO: {
                // Starts the lookup for the pending item. A live stream uses StreamInfoTask unless
                // its uri equals lastBadHtml, in which case empty metadata is shown at once. An
                // asset is opened from the app's assets, and anything else uses RemoteInfoTask.
                // Every path ends in showTrackInfo, or removes the progress dialog if there is
                // nothing to look up or the asset fails to open.
                final AudioItem info = pendingTrackInfoItem;
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        if (isNewTrackTitle(info.uri)) {
                            pendingTrackInfoItem = info;
                            StreamInfoTask trackLoader = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata result) {
                                    showTrackInfo(info, result);
                                }
                            });
                            trackInfoTask = trackLoader;
                            trackLoader.execute(new String[]{info.uri});
                        } else {
                            showTrackInfo(info, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = info;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                showTrackInfo(info, result);
                            }
                        };
                        if (info.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = info.uri;
                                // The asset path is the playlist folder, or the default folder
                                // when there is no playlist, followed by a slash and the uri; for
                                // example, uri track.mp3 becomes
                                // Audio460576/playlist_20/track.mp3. An empty folder leaves the
                                // uri alone.
                                String assetFolder = (playlist != null) ? playlist.folder : "Audio460576/playlist_20";
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and the
                                // progress dialog removed, so the user is not left waiting.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{info.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the dialog is prepared again after
                    // its lookup finished, the progress dialog is simply removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu item that matches the stored shuffle and repeat modes. Repeat defaults to
     * the off item for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem((getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the REQUEST_SET values from requestRingtonePermission. Only the
     * first result is checked, because a single permission is requested. The pending request is
     * cleared whatever the outcome, including the default case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's stored status decides what happens on return:
        // EXPANDED runs the expansion again, and SAVED reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460576_PlaylistManager.readStatus(Audio460576.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(MAX_PLAYLIST_AGE_MILLISECS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing;
     * otherwise the last stored value is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", currentTrackTitle);
    }

    /**
     * Binds both services once; bindRequested keeps a second onStart from binding again before the
     * connection arrives. The receivers for playback, ringtone and playlist manager broadcasts are
     * registered only if they are not already present. The controls are then refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, Audio460576.this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound inside the same guard as the audio service, so onStop
            // unbinds the two together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops the cached views, so the
     * next updateControls finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio460576_PlaylistManager.isSaving(Audio460576.this)) {
                savePlaylist();
            }
        }
        if (playlistCacheSyncTask != null) {
            playlistCacheSyncTask.cancel(true);
            playlistCacheSyncTask = null;
        }
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks in the background each playlist item's cache record against the files on disk and
     * against the player's state. It returns true when any record changed, and onPostExecute then
     * redraws the list on the UI thread. The activity field has to be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio460576 activity;

        @Override
        protected final Boolean doInBackground(Object[] unusedParams) {
            boolean refreshList = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService svc = activity.audioCacheService;
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, each item is compared with an
                    // empty item, so no row is treated as the current track.
                    AudioItem currentTrack = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                                // Check that the file for the cached item still exists.
                                if (cache.downloaded) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cache.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cache.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                CacheItem.CacheState status = cache.state;
                                // When auto-download is on, queued items are queued again,
                                // provided they can be downloaded and are not live streams.
                                if (queueEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused, and
                            // unchanged otherwise.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, status);
                                    refreshList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run; continue skips the
                    // DOWNLOADED check for records that are already flagged as downloaded.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);

                                // Check that the file for the cached item still exists.
                                if (cache.downloaded) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cache.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        refreshList = true;
                                    }
                                    continue;
                                }
                                if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cache.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refreshList) {
            // A cancelled task does not redraw the list, even if it found changes.
            if (!isCancelled() && refreshList && (activity.recyclerView != null)) {
                RecyclerView.Adapter adp = activity.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist and
     * keep the stored modes. NOT_LOADED starts an expansion from the resource arrays. An ERROR
     * with ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it tests whether the service
                // had no playlist or held the old one; only then is the new playlist pushed to the
                // service.
                boolean servicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio460576_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The stored modes are applied over those read from the file, so the user's
                    // last choice wins.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again right away; the expanded path relies on the
                    // SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // A service paused on this playlist gets the blinking time label at once.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist p = Audio460576_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460576.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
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

    /**
     * Turns playback broadcasts into control updates. Every broadcast is ignored while the service
     * is playing some other playlist, so another screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    // While preparing, the title is taken from the service and pause is shown
                    // straight away; the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        showStatusText();
                        break;
                    // Pausing shows the play button and starts the blink; showStatusText stops the
                    // blink again on Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        showStatusText();
                        // On stop the title is blanked, unless the no_track placeholder is
                        // showing, which stays.
                        if ((currentTrackTitle != null) && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on each state change so the playing row's look follows the
                // player.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String itemTitle = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text that arrives while
                // stopped blanks the title, unless the placeholder is already showing.
                if ((itemTitle == null) || (itemTitle.length() == 0)) {
                    itemTitle = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((currentTrackTitle != null) && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        itemTitle = "";
                    }
                }
                setTrackTitle(itemTitle);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                // An error message replaces the title, so the user sees it in the control bar.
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
}
