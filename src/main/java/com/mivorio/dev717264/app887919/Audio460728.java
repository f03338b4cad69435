/*
 * An Android screen that shows one fixed playlist of audio tracks, controls playback through a
 * bound AudioService, and lets the user set a track as ringtone, notification or alarm sound,
 * share it, cache it or view its metadata. onCreate builds the playlist straight from resource
 * arrays, or asks Audio460728_PlaylistManager to load or expand it; the result comes back through
 * a local broadcast that PlaylistManagerReceiver applies. onStart binds the audio and cache
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. The
 * playlist field, the service references set by the two ServiceConnections, and the pending fields
 * that carry a request across permission prompts are the state every handler shares.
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
 * Serves as click listener for the player buttons wired in onCreate, and as the adapter's
 * row-click and context-menu callback, because refreshList passes this instance to PlaylistAdapter
 * for both roles.
 */
public class Audio460728 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it whether ads
     * may show, passing the literal "none".
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Intent extra holding a playlist index to play on launch; onCreate reads it only on a fresh
     * start without saved state, and -1 stands for no request.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * File name passed to the playlist manager in load, save and expand intents, and used to build
     * the pending load intent that travels with downloads.
     */
    private static final String PLAYLIST_FILE = "Audio460728_playlist.json";
    /**
     * CACHE_FILE becomes the cache service's active store, and COMPLETED_CACHE_FILE is merged into
     * it and deleted each time the cache connection comes up.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String COMPLETED_CACHE_FILE = "Audio460728_cache.dat";
    /**
     * Preference keys under which enum constant names are stored; the readers turn them back with
     * valueOf.
     */
    private static final String REPEAT_MODE_PREFS = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFS = "PLAYLIST_MODE";
    /**
     * Name given to every playlist this screen builds, and the asset folder used when looking up
     * an asset track while no playlist is loaded.
     */
    private static final String WEB_ID = "Audio460728/playlist_164";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * Dialog ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog; the
     * progress dialog starts the metadata fetch and the info dialog shows its result.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids: the group picks the action and the item id carries the playlist
     * index, as onCreateItemContextMenu builds the menu and onContextItemSelected reads it back.
     */
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION = 2;
    private static final int CTX_MENU_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;

    /**
     * Sound-type codes that also serve as the storage-permission request code, so
     * onRequestPermissionsResult can switch on the code to know which sound to set.
     */
    private static final int CT_RINGTONE = 1;
    private static final int CT_NOTIFICATION = 2;
    private static final int CT_ALARM = 3;

    /**
     * Both are created in onCreate and used by refreshList and the list-position save and restore.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and is filled once in onCreate from AppTheme.getThemeId; the share handlers
     * pass it to AppTheme.getAppName for their fallback text.
     */
    int currentIndex = -1;
    /**
     * Sound type and track index held while a permission dialog or the settings screen is open; -1
     * means nothing pending, and every decline, cancel or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; only one of the two is visible at a
     * time.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Runs when the audio service connects: it stores the service, refreshes the controls, then
     * reconciles this screen's playlist with the one the service holds and carries out any
     * requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service returns a ServiceBinder; the service object is read
            // from its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation, so the controls first reflect whatever
            // the service is already playing.
            updatePlaybackUi();

            // If our playlist is paused, get the blink effect going again.
            if (audioService != null && isOurPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // When the service holds a non-empty playlist with the same identity, this screen
            // adopts the service's object so both share one instance; a different non-empty
            // playlist is left alone, and an empty or missing one is replaced with ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has a non-empty playlist that matches ours,
                // adopt it; otherwise hand our playlist to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean same = playlist.isSamePlaylist(servicePlaylist);
                    if (same) {
                        // After this assignment the adapter must show the same object, hence the
                        // setPlaylist call on it just below.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else { // Empty service playlist
                    // Start position 0 and auto-play off are set in both branches, so merely
                    // connecting never starts playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing if there's an auto-play track
                // specified or a pending auto-play.
                if (autoPlayTrack >= 0) {
                    // The requested track starts only if the service is stopped, or paused on
                    // another playlist; a service already playing, or paused on our playlist, is
                    // not interrupted. Example: launched with AutoPlayTrack 3 while the service is
                    // paused on this playlist, nothing plays and the request is dropped.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared even when the condition above kept the track from
                    // starting, so a later reconnect does not retry it.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // A pending auto-play without a specific track starts the first row.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are refreshed last, once the playlist field holds its final object.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service connects: it selects the active cache file, merges in the
     * completed-download file, then starts a CacheSyncTask to align item states with the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Initialize the cache service
            cacheService.switchCache(CACHE_FILE);
            // The merge runs before the sync task is created, so the task sees entries from both
            // files.
            cacheService.mergeAndDelete(COMPLETED_CACHE_FILE);
            // A new task each time; it is kept in a field so onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460728.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared here, so code that checks it for null still sees
            // the old object.
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Each run of this Runnable flips the current-time label between visible and invisible, using
     * blinkVisible to remember the next state; startBlink and resetBlink start and stop it while
     * the player is paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label once a second; it re-posts itself only while the service
     * reports playing, so the loop ends on pause or stop and updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service == null)
                return;

            SeekBar seekBar = Audio460728.this.seekBar;
            if (seekBar != null) {
                int currentPosition = service.getCurrentPosition();
                // -1 is the service's value for no known position; the label then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // Posting through the seek bar ties the callback to that view; after onStop nulls
                // the field, a fresh run stops at the seekBar null check.
                if (service.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Next visibility for the blink runnable; resetBlink forces the label visible whatever this
     * holds.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * showTrackInfo and the metadata error paths use it to get back onto that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Index to auto-play once both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play the first track once ready; onCreate sets it false and refreshList and the
     * audio connection clear it after acting.
     */
    private boolean pendingAutoPlay;
    private int backgroundColor;
    /**
     * Placeholder value that applyThemeColors replaces during onCreate; both colours tint the
     * player controls and mode icons.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * All true here; each flag gates both the context-menu entry and its handler in
     * onContextItemSelected, and the last one keeps the share action in the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * The playlist shown in the list; it is replaced by the manager's broadcasts or built in
     * onCreate, and may be the same object the service plays.
     */
    private Playlist playlist;
    private PlaylistLoader cacheClient;
    /**
     * Last text given to setTrackTitle, compared with the no_track string to decide whether a
     * title is shown, and saved across recreation as StatusText.
     */
    private String trackTitle;

    /**
     * serviceBound is set once the audio service connects; serviceBinding is set when bindService
     * is called; onStart binds only while both are false, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * Fields of the track-info dialog: showTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog renders them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers
     * clear it, and it forces a playlist reload with maximum age 0 on recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched; it is saved as a parcelable, so after recreation the
     * progress dialog can restart the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Rotation read from the default display in onCreate; configChanging is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private int displayRotation = -1;
    private boolean configChanging;
    /**
     * True when the track arrays need the playlist manager to load or expand them; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Running metadata fetch; the progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * View of the track-info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    private CacheSyncTask cacheTask;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * URI of the last live stream whose metadata came back empty; hasNewHtml compares against it
     * so the same stream is not queried again. Volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Builds the string "audio_event" by lower-casing the literal and appending the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the refresh menu item exists, its action view is expanded at once and no spin is pending;
     * otherwise refreshSpinning records the request so onCreateOptionsMenu can start it once the
     * menu is built.
     */
    private void startRefreshAnimation() {
        boolean spin = false;
        if (this.refreshItem != null)
            MenuItemCompat.expandActionView(this.refreshItem);
        else
            spin = true;
        this.refreshSpinning = spin;
    }

    /**
     * Clears the pending-spin flag even when no menu item exists, so a later menu build does not
     * start a spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        this.refreshSpinning = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause buttons from the service when it holds our
     * playlist; otherwise resets them to the idle state and refreshes the list highlight.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // isOurPlaylistPlaying also checks the service for null, so the dereferences below cannot
        // fail on it.
        if (audioService != null && isOurPlaylistPlaying()) {
            seekBar.setEnabled(true);
            boolean hasTrack = audioService.isPrepared();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is shown only when no title is set or the
                // no_track placeholder is showing, so a title or error text already on screen is
                // kept.
                boolean noTitle = (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track)));
                if (noTitle) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Both values use -1 for unknown, shown as 0:00. Example: a position of 65000 is
                // formatted by TimeFormatter for the current-time label.
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second refresh loop only while playing; a paused track shows a
                // static position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each call; it seeks only when the service plays our
            // playlist, and the label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser excludes the setProgress calls made by this class, so programmatic
                    // updates never feed back into a seek.
                    if (fromUser && audioService != null) {
                        if (isOurPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle state, used when there is no service or it holds another playlist.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        // A highlight change may be needed.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The playlist object is handed over through the manager's static setLoadedPlaylist before the
     * service starts; the intent itself carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.SAVE", null,
                this, Audio460728_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Must run before startService, so the manager finds this playlist when it handles the
        // save.
        Audio460728_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stopping the timer alone could leave the label hidden mid-blink, so visibility is forced
     * back on.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text from one item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a remote item then gets a space and its URI. With no title
     * the URI alone is used, and the result is placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            String artist, album, year;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_album = (album != null && album.length() > 0);
                boolean has_year = (year != null && year.length() > 0);
                if (has_artist || has_album || has_year) {
                    title += " (";
                    if (has_artist) {
                        title += artist;
                        if (has_album) {
                            title += ", ";
                            title += album;
                            if (has_year) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (has_year) {
                                title += ", ";
                                title += year;
                            }
                        }
                    } else {
                        if (has_album) {
                            title += album;
                            if (has_year) {
                                title += ", ";
                                title += year;
                            }
                        } else {
                            if (has_year) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // For remote items the URI is appended so the shared text lets others reach the
                // stream.
                if (item.isRemote()) {
                    String lstn_url = item.uri;
                    if (title.length() > 0)
                        title += " ";
                    title += lstn_url;
                }
                nowPlaying = title;
            } else {
                // With no usable URI either, nowPlaying stays "" and the resource string is
                // formatted around an empty value.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // listening_to is a format string; the text built above fills its single argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Only the file name and the maximum age travel in the intent; onCreate passes 86,400,000 ms
     * (24 × 60 × 60 seconds × 1000), or 0 when restoring the track-info dialog, and onRestart
     * passes the same day.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.LOAD", null,
                this, Audio460728_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once so a save taken now does not restart the fetch,
     * then fills the dialog fields and shows the dialog on the handler's thread, since fetch
     * listeners may call this from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        // Clearing these first also stops the progress dialog's cancel handler from cancelling a
        // task that has already finished.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            // All fields used by onPrepareDialog are written inside the posted runnable, on the
            // same thread that shows the dialog.
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the progress dialog is rebuilt
                    // fresh on its next showDialog.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // TrackMetadata.empty() is compared by reference, so only that exact object
                    // counts as no data.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song. Example: "Radio X" and "Song" give "Radio X", newline,
                        // newline, "Song".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + (newline + trackInfo.getSongTitle());
                        else
                            trackInfoTitle = item.title;
                        // status 0 selects the offline string and any other value the online one;
                        // the lines below fill the listener, peak, max and bitrate format strings.
                        int statusResId = (trackInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        String streamStatus = getString(statusResId);
                        shoutcastInfo = streamStatus + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // With no metadata this is "", which makes onPrepareDialog hide that whole
                    // section.
                    trackInfoShoutcast = shoutcastInfo;
                    // Cleared each time so the artist, album and year sections stay hidden rather
                    // than showing values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon tinted with the secondary colour; SHUFFLE keeps the
     * current drawable and uses the accent colour; any other value falls to the secondary tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // switch on an enum reference throws NullPointerException when mode is null.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, persists it, and shows the
     * message if one is given; options-menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's copy gets the same mode whether or not it is the same playlist as ours.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when hasSameOrder reports that its order
            // differs from ours, so a shared object already shuffled through this.playlist is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different;
                if (playlist != null) {
                    different = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    different = true;
                }
                if (different) servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored so getShuffleMode, which reads the preference first, returns this mode from now
        // on; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFS, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat or repeat-one drawable for the mode and tints it, secondary colour for OFF
     * and accent colour for the repeating modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-colour filter is replaced by the accent filter set after the
                    // switch, so ALL_TRACKS ends with the accent colour.
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio460728.this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so playback follows it immediately; the playlist field, the
     * icon and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        AudioService service = this.audioService;
        if (service != null)
            service.setRepeatMode(mode);
        Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same listener handles both buttons, so callers branch on the which argument; the cancel
     * listener covers back or outside touches.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and Cancel use the platform's own string resources.
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The pause button shows only if playing is true and the service holds our playlist; the play
     * button shows in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service playing a different playlist gives showPause false, so this screen
        // offers Play even though audio is sounding.
        boolean showPause = playing && isOurPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Checks that the cached file for the given name exists on disk.
    private boolean isCacheFilePresent(String fileName) {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // the service maps the name to a path that is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from the last stream whose metadata came back empty;
     * with lastBadHtml null, any non-null URI passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Records the request in the pending fields, then either asks for storage permission, showing
     * an explanation first when the platform says one is due, or, if it is already granted, sets
     * the sound now and clears the pending fields. The request code is the sound type, which
     * onRequestPermissionsResult switches on.
     */
    private void setSoundWithPermission(int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Check if permission hasn't been granted yet
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The platform reports true when the user has declined before, so the confirm dialog
            // explains the need before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission once confirmed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // after setSoundWithPermission has stored it.
                                        ActivityCompat.requestPermissions
                                                (Audio460728.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    default:
                                        // The negative button and cancellation both drop the
                                        // pending request, so a later permission result finds -1.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside touch counts as a refusal.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                return;
            }
        }

        // Permission has already been granted
        switch (type) {
            // Maps the sound-type code onto the matching RingtoneManager type; codes other than
            // the three constants set nothing.
            case CT_RINGTONE:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CT_NOTIFICATION:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CT_ALARM:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared in every granted path, so onActivityResult and onRequestPermissionsResult see no
        // leftover request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Carries the service's current track over to a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; with a service whose playlist is
        // null, the new playlist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // If the service still plays the playlist being replaced, the index is not
                // changed; otherwise the service's playlist must have the same identity as the new
                // one, or the method returns without handing it over.
                if (!activePlaylist.matches(this.playlist)) {
                    // A different playlist in the service means another screen's playback, which
                    // is left untouched.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only while it points at the item the service is
                    // actually playing.
                    int sync = activePlaylist.getCurrentIndex();
                    // When it does not, the playing item is searched in the new list. Example: the
                    // service plays the item stored at old index 4, and after a reorder indexOf
                    // finds it at 6, so 6 becomes the new current index.
                    if (sync == -1 || !AudioItem.areSame(activePlaylist.getItem(sync), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Matching by URI covers a reloaded item that is not found by indexOf;
                            // -1 from both searches leaves the index unchanged below.
                            sync = newPlaylist.indexOf(current);
                            if (sync == -1) {
                                sync = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            sync = -1;
                        }
                    }
                    // isValidIndex filters out -1 and any value beyond the end.
                    if (newPlaylist.isValidIndex(sync)) {
                        newPlaylist.setCurrentIndex(sync);
                    }
                }
                // Copies the service's playback state so the new list reports the same state as
                // the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            // Start position 0 keeps the service from resuming at a stale position when it next
            // plays from this list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the cached Toast is created on first use with empty text
     * and reused afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast stays tied to this activity, as makeText is given this as its context.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains, then opens the system screen where the user lets this app modify system settings;
     * the pending fields keep the request until onActivityResult resumes it.
     */
    private void requestWriteSettings(int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                                // permission page for that one package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                // The result code is not used; onActivityResult checks
                                // canWriteSettings directly.
                                startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the view up only once and then reuses it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A themeColor of -1 derives the accent from the toolbar theme's text colour; any other value
     * is used as given. The secondary colour is derived from the toolbar theme and the accent, and
     * both tint the player controls.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            // Derive the accent color from the toolbar theme.
            int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute, accentColor keeps its previous value.
            if (toolbar_theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                accentColor = themeColor;
            }
        } else
            accentColor = themeColor;

        // The secondary colour equals the accent unless the toolbar theme lets ThemeUtils derive a
        // different one.
        secondaryColor = accentColor;

        // Looked up again because the first lookup only runs in the -1 branch.
        int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), accentColor);
        }

        // Controls and time labels take the accent; the shuffle and repeat indicators take the
        // secondary colour until updateShuffleIcon and updateRepeatIcon retint them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(accentColor);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the index gives an item, that it is not a live
     * stream, and that a ringtone is only set on a device with telephony, then hands item, folder
     * and type to SetRingtoneService; each refusal ends in a long Toast.
     */
    private void setSystemSound(int index, int type) {
        // The message names the sound kind through getSoundTypeName, which throws for a type other
        // than the three RingtoneManager constants.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // isValidIndex guards getItem, so a stale index from a pending request gives the error
        // Toast rather than an exception.
        if (playlist != null) {
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot be used as a stored sound, so it is refused with a message naming
        // the sound kind.
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone type
        // needs a phone radio.
        boolean hasTelephony = hasTelephony();
        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
            // The service works from the item and playlist folder given here; results come back as
            // the local broadcasts registered in onStart.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as the other label setters.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Sets the current index, then, if the adapter yields an item and the service is connected,
     * gives our playlist to the service and sends it a play intent for that index. Without the
     * service or the adapter only the index changes.
     */
    private void playTrack(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item comes from the adapter rather than the playlist, so the index follows the list
        // as displayed.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The service is given our playlist first so the play intent's index refers to this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // startService delivers the intent to the running service; bindService below only
            // connects to it.
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // When not yet bound, the connection callback refreshes the UI; when already bound,
            // the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is stored even when the view is missing, so later title checks and the saved state
     * still hold it.
     */
    private void setTrackTitle(String text) {
        this.trackTitle = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            // Any type other than ringtone, notification or alarm is rejected by throwing.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    /**
     * Builds an empty playlist shell with this screen's name, source, modes and owner, hands it to
     * the playlist manager, and asks the manager to fill it from the four resource arrays and save
     * it. The refresh spinner runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460728_PlaylistManager.class);
        // The application context is used for the intent, while the expander gets this activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = WEB_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // As with saving, the playlist travels through the manager's static field rather than the
        // intent.
        Audio460728_PlaylistManager.setLoadedPlaylist(expander.build());
        // Resource array ids, not their contents, are sent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460728_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460728_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460728_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460728_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILE as well.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // May only record the request when the menu is not built yet; see startRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one, restores the
     * stored scroll position, then carries out a pending auto-play if the service is connected.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }

        // The activity is passed three times, as context, click listener and context-menu
        // listener.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(Audio460728.this,
                    Audio460728.this,
                    Audio460728.this,
                    playlist,
                    R.layout.audio_list_row_audio460728));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restored on every refresh, so a reloaded playlist reopens at the saved row.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND not our
                // playlist). Example: paused on our own playlist gives false, and the paused track
                // is kept.
                boolean activated = audioService.isStopped() || audioService.isPaused() && (!same);
                if (activated) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so the request is used only once.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean activated = audioService.isStopped() || audioService.isPaused() && (!same);
                if (activated) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, the method returns here and the clear below is
                // skipped.
                return;
            }
            // Reached after either auto-play branch, so a pending request is used up once the
            // service is connected.
            pendingAutoPlay = false;
        }
    }

    /**
     * Only the seek bar and current-time label are reset; the total time keeps its text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * One named preference file holds the shuffle and repeat modes; the list position uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF apply only when
     * readStoredRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode storedMode = readStoredRepeatMode();
        Playlist.RepeatMode mode;
        // readStoredRepeatMode falls back to OFF when the key is absent, so it returns non-null
        // whenever the preferences object is available.
        if (storedMode != null) {
            mode = storedMode;
        } else {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode storedMode = readStoredShuffleMode();
        Playlist.ShuffleMode mode;
        if (storedMode != null) {
            mode = storedMode;
        } else {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Guarded because blinkTask is a field; startBlink is called on connect, on the
     * PLAYLIST_LOADED broadcast and on a Paused state broadcast.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Returns the stored constant, OFF when the key is absent, or null only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString(REPEAT_MODE_PREFS, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return mode;
    }

    /**
     * Returns the stored constant, SEQUENTIAL when the key is absent; valueOf throws on a stored
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode readStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString(PLAYLIST_MODE_PREFS, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return mode;
    }

    /**
     * Reads the index written by saveListPosition, defaulting to 0, and scrolls the list there.
     */
    private void restoreListPosition() {
        // getPreferences gives a file named after this activity class, separate from the file used
        // by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index
     * when a playlist is loaded; onPause and the refresh menu action call it.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        // When no row is fully visible, 0 is stored, so restoreListPosition always gets a
        // valid start.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        // commit writes synchronously, so the value is on disk before onPause returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // Stored under playerState and currentTrack next to listIndex.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Both modes come from the stored preferences first, so the icons match what the next toggle
     * will act on.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; callers check playback state separately.
     */
    private boolean isOurPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so it always counts as
     * allowed there.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            allowed = true;
        else
            allowed = Settings.System.canWrite(this);
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated as a
     * device with no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // This hides the ringtone menu entry and refuses ringtones in setSystemSound on devices
        // without a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A background of -1 leaves the control bar colour as it is; the accent is passed on, where -1
     * means derive it from the theme.
     */
    @Override
    protected final void applyColors(int background, int accent) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Each entry's item id is the playlist index and its group id the action, which
     * onContextItemSelected decodes; an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the index yields an item, since the header needs
                // its title.
                menu.add(CTX_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setSystemSound.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(CTX_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CTX_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CTX_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CTX_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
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
     * Negative indexes, which the adapter may report for no position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio460728_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460728_activity_title);
    }

    /**
     * The ad gate is asked with the literal "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into the layout's content ad slot after the base class reload.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the write-settings screen, retries the pending sound if the permission is now
     * granted, which may still lead to the storage prompt; otherwise drops the request. Every
     * result still goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending fields must be set; a request already cancelled leaves -1 and
                // nothing is retried.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id: play, pause and stop go to the service as
     * intents; previous and next go to the service when it holds our playlist and otherwise move
     * our list's cursor; the two indicators toggle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play gives the service our playlist first, so it plays this list even if it held
        // another.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio460728_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            AudioService service = this.audioService;
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, previous and next only move the highlight
            // here and start nothing.
            if (isOurPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The adapter refresh below moves the highlight to the new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isOurPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than
            // the playlist field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
            // toast.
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
     * Acts on the context menu item: the item id is the playlist index and the group id selects
     * the action. Handled groups return true; anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the item carries no index, so it is passed straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CTX_MENU_RINGTONE:
                    // Each sound entry first needs permission to write system settings, through
                    // the settings screen if missing, and then storage permission inside
                    // setSoundWithPermission.
                    if (showRingtoneMenu) {
                        // Example: on API 23 or later without the grant,
                        // requestWriteSettings(CT_RINGTONE, index) opens the settings screen, and
                        // onActivityResult resumes with the same type and index.
                        boolean ok = canWriteSettings();
                        if (ok) {
                            setSoundWithPermission(CT_RINGTONE, index);
                        } else {
                            requestWriteSettings(CT_RINGTONE, index);
                        }
                    }
                    break;
                case CTX_MENU_NOTIFICATION:
                    if (showNotificationMenu) {
                        boolean ok = canWriteSettings();
                        if (ok) {
                            setSoundWithPermission(CT_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(CT_NOTIFICATION, index);
                        }
                    }
                    break;
                case CTX_MENU_ALARM:
                    if (showAlarmMenu) {
                        boolean ok = canWriteSettings();
                        if (ok) {
                            setSoundWithPermission(CT_ALARM, index);
                        } else {
                            requestWriteSettings(CT_ALARM, index);
                        }
                    }
                    break;
                // Sends the item's text through a plain-text ACTION_SEND; a missing playlist or
                // item shows an error instead.
                case CTX_MENU_SHARE:
                    if (showShareMenu) {
                        int errorResId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String text = buildNowPlayingText(item1);
                                // Falls back to naming the app when the built text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppTheme.getAppName(this, currentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (errorResId != 0)
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch that fills the info dialog.
                case CTX_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // Kept in a field so onSaveInstanceState can carry it over if the
                            // screen is recreated mid-fetch.
                            pendingItem = item1;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    // Group ids beyond the menu built in onCreateItemContextMenu are dispatched
                    // here; unknown groups go to the base class.
                    switch (item.getGroupId()) {
                        case 11:
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(index);
                                // Only downloadable items that are not live streams are
                                // downloaded; others are ignored.
                                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                    // A fresh request code keeps this PendingIntent from being
                                    // treated as the same as an earlier one with an equal intent,
                                    // which would reuse its extras.
                                    int uniqueId = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String title = item1.title;

                                    // Play intent for the service, fired later through a
                                    // PendingIntent; it carries index, playlist id, the manager's
                                    // action prefix and, when present, the title.
                                    Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                                    if (playlist != null)
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio460728_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                                    }
                                    // Wrapped in its own PendingIntent with another fresh request
                                    // code, so the playlist can be loaded again before playing.
                                    Intent loadPlaylistIntent = Audio460728_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                    // Flags 0 create a new PendingIntent or return the existing
                                    // one for an equal intent and request code.
                                    PendingIntent playIntent = PendingIntent.getService(this, uniqueId, intent, 0);

                                    if (playIntent != null) {
                                        // With the cache service connected the call is direct;
                                        // otherwise a DOWNLOAD intent with auto-play on starts the
                                        // service, with the play intent attached.
                                        if (cacheService != null) {
                                            cacheService.download(item1.uri, false, true, playIntent);
                                        } else {
                                            // The application context is used so the started
                                            // service is not tied to this activity's context.
                                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getString(R.string.Audio460728_activity_title);
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(index);
                                // Queues a download without auto-play, directly or through a
                                // DOWNLOAD intent with AUTOPLAY false.
                                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.queueDownload(item1.uri);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs a connected cache service; without one this group
                            // does nothing.
                            if (playlist != null && cacheService != null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null)
                                    cacheService.cancelDownload(item1.uri);
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(index);
                            getEventName();
                            getString(R.string.Audio460728_activity_title);
                            break;
                        case 16:
                            // Pause and stop act only when the service holds our playlist and the
                            // row is its current item, so other rows cannot pause unrelated
                            // playback.
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        // For the current item of our playing playlist this seeks to 0 and resets
                        // its cached size; for other rows only the size is reset, and only with a
                        // connected cache service. The adapter is refreshed when anything changed.
                        case 18: {
                            boolean notifyAdapter = false;
                            if (audioService != null && playlist != null) {
                                // isCurrentIndex ties the action to the row the service is
                                // playing.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemSize(playlist.getUri(index), 0);
                                    }
                                    notifyAdapter = true;
                                } else if (cacheService != null) {
                                    // setItemSize is given the row's URI from playlist.getUri.
                                    cacheService.setItemSize(playlist.getUri(index), 0);
                                    notifyAdapter = true;
                                }
                                if (notifyAdapter) {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                        // Deletes the item's cached copy, directly or through a DELETE intent when
                        // the cache service is not connected.
                        case 19:
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCache(item1.uri);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        // Unknown groups return the base class's answer at once, skipping the
                        // return true below.
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            // Every handled group returns true, even when its show flag kept it from acting.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and the list, restores saved state, reads a launch auto-play request, then
     * gets the playlist either from the playlist manager (loading, expanding or waiting for a busy
     * manager) or by building it straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460728_activity_title);

        // The control bar arrives as a ViewStub inflated here, before any button lookups, since
        // the buttons live inside it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its layout file instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            // Hides the stub if inflation yields no view.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons that are missing from the layout are skipped rather than failing.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that item changes never change its own size, so
        // it skips a relayout of itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled only while still -1, so its value stays fixed for this instance.
        if (this.currentIndex == -1)
            this.currentIndex = AppTheme.getThemeId(this);
        boolean restoringTrackInfo;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted metadata fetch counts as restoring track info too, which forces a
            // playlist reload with maximum age 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Put back on screen right away when saved.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            // Spinner and refresh-item state are restored so onCreateOptionsMenu rebuilds the menu
            // the same way.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads the launch extras; on recreation the request was already
        // handled.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Always false here; only the auto-play track index from the intent can trigger playback
        // after launch.
        pendingAutoPlay = false;
        // When the manager is already busy, no second request is sent; its broadcast will deliver
        // the playlist.
        if (Audio460728_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager is busy; it will deliver the playlist when done.
            if (savedInstanceState == null) {
                // On a fresh start expandability is computed from the resource arrays; on
                // recreation the saved flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460728_track_types, R.array.Audio460728_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner shows only for expansion, not for a plain load.
            if (Audio460728_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable arrays go through the manager, with the refresh action offered; other
            // arrays become a playlist right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460728_track_types, R.array.Audio460728_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 = 86,400 seconds, times 1000 gives a maximum age of 86,400,000 ms.
                long secondsPerDay = 24 * 60 * 60;
                long maxAge = secondsPerDay * 1000;
                // 0 is passed instead when the info dialog is being restored.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist in place from the four arrays, with stored modes and this
                // class as owner, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = WEB_ID;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio460728_track_files,
                        R.array.Audio460728_track_titles,
                        R.array.Audio460728_track_descriptions,
                        R.array.Audio460728_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // refreshList then fills the adapter; the service gets this playlist when it
                // connects.
                playlist = tracks.build();
                refreshList();
            }
        }

        // Make the volume key correspond to the music stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner loads into the content ad slot on each creation.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // WindowManager is taken from getSystemService without a null check.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the accent from the toolbar theme; applyColors may
        // set colours again later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs: the info dialog around a fresh trackInfoView, whose OK and cancel
     * clear showingTrackInfo, and an indeterminate progress dialog whose cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO: {
                // Stored in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both closing paths clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;
            case DLG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling does something only while a task is running; the progress dialog is
                // then removed so it is rebuilt fresh next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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

    /**
     * refreshItem is the menu's refresh entry, or null when the menu has none; refreshSpinning
     * records a spin requested before the menu exists; needRefresh decides whether the entry is
     * kept.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps or removes the
     * refresh entry according to needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon.
        if (showShareAction) {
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
        // Save a reference to the refresh item if we need one.
        if (needRefresh) {
            // Kept so start and stop of the refresh animation can reach the item later.
            refreshItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed starts now.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata fetch and stops the blink timer; dropping the service reference makes
     * the connection and broadcast paths treat the service as absent from here on.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu; handled items return true, the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();
        switch (id) {
            // The list position is saved before expanding, so refreshList restores the same row
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460728_activity_title);
                processed = true;
                break;

            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Builds share text from the service's now-playing text when it has a prepared track,
            // adding the URI of a remote item; otherwise from our playlist's current item; failing
            // both, it names the app.
            case R.id.share:
                String body = "";
                // Example: a prepared remote stream titled "Show" gives listening_to("Show"), then
                // a space and the stream URI.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (body.length() > 0)
                            body += " ";
                        body += item1.uri;
                    }
                } else {
                    // Without a prepared service, the playlist's current item is used if an index
                    // is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        body = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Falls back to naming the app when neither source gave text.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppTheme.getAppName(this, currentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                processed = true;
                break;
        }
        if (processed)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved each time the screen loses focus, before it may be destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // configChanging is reset here and set again by onRetainCustomNonConfigurationInstance.
        saveListPosition();
        configChanging = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides empty ones; for
     * the progress dialog, starts the fetch that fits the pending item or, without one, closes the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DLG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections (artist, album, year, stream statistics,
                    // description) is heading, divider line and text, all hidden when its field is
                    // empty or null.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The description is the one section with a restored scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so scrolling happens after layout has measured the new
                                // text; scrolling now could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Live streams are queried with StreamInfoTask unless their URI is the last one that
            // failed; assets are read from their file descriptor with AssetInfoTask; all other
            // items go to RemoteInfoTask.
            case DLG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Branch order matters: the live-stream check comes before the asset check.
                    if (item.type.isLiveStream()) {
                        // A stream that already failed gets the basic dialog right away without
                        // another request.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata info) {
                                    // An empty result records the URI, so reopening the dialog for
                                    // this stream skips the query.
                                    if (info == TrackMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackMetadata.empty());
                                        return;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            // Stored so the progress dialog's cancel handler and onDestroy can
                            // cancel it.
                            infoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        // Basic info only, since this stream's metadata came back empty before.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // For non-stream items, an empty result is passed on as null; showTrackInfo
                    // treats null and empty the same way.
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            // TrackMetadata.empty() is compared by reference, matching the check
                            // in showTrackInfo.
                            if (info == TrackMetadata.empty()) {
                                showTrackInfo(item, null);
                                return;
                            }
                            showTrackInfo(item, info);
                        }
                    };

                    // Assets are opened through the AssetManager as a file descriptor, handed to
                    // the task on its background thread.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : WEB_ID;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which the catch below handles.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException err) {
                            err.printStackTrace();
                            // On failure the task and pending item are dropped, and basic details
                            // are shown instead through the handler.
                            infoTask = null;
                            pendingItem = null;
                            // Show basic details because we do not have the info.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Remote items are fetched by URI on the task's background thread.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    infoTask = task;
                    task.execute(item.uri);
                    return;
                }
                // Without a pending item there is nothing to fetch, so the dialog is closed in a
                // posted runnable, after preparation has finished.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mishuffle = menu.findItem(R.id.shuffle_mode);
        if (mishuffle != null) {
            SubMenu sm = mishuffle.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = sm.findItem(checkedId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        MenuItem mirepeat = menu.findItem(R.id.repeat_mode);
        if (mirepeat != null) {
            SubMenu sm = mirepeat.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF's entry is the default, also used for any mode without its own case.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = sm.findItem(checkedId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set in setSoundWithPermission; a grant sets that sound
     * for the pending track, other codes go to the base class, and the pending fields are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CT_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the pending index before the clear at the end of the method.
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CT_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CT_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after the switch, so a denial or an unknown code also drops the request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists refresh ads and re-read the manager's status, expanding again or
     * reloading with the one-day age, depending on whether it last expanded or saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Other status values leave the playlist as it is.
            PlaylistStatus status = Audio460728_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 60 × 60 × 24 = 86,400 seconds, times 1000 gives 86,400,000 ms, the same limit
                // onCreate uses.
                long secondsPerDay = 60 * 60 * 24;
                long maxAge = secondsPerDay * 1000;
                loadPlaylist(maxAge);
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

    /**
     * Marks this instance as going through a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the description's scroll position is taken from the
     * live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only during a fetch, so a restored screen restarts it in onPrepareDialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Otherwise no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Reads the player type, binds both services once, registers the three local receivers if
     * absent, then refreshes the controls; onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start, so a changed preference takes effect on the next visit.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so its binding follows the audio
            // flags; onStop unbinds both together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date at once; the audio connection refreshes them again after
        // binding.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and stops
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is busy so two writes to the same file do not overlap.
        if (playlistExpandable && !Audio460728_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel(true) may interrupt the background thread; onPostExecute checks isCancelled and
        // skips the list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while a bind is still in progress, which drops a connection that has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering here means broadcasts sent while the screen is stopped are not received.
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

        // Nulled so updatePlaybackUi and setTrackTitle look them up fresh on the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears any pending spin request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Applies playlist manager results: a loaded or expanded playlist replaces ours with the
     * stored modes and is synced to the service; a missing one triggers expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On load, the new playlist is shown, saved and given to the service, and the controls
            // and blink are refreshed.
            if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service unless it is holding a different one.
                boolean updateService = true;
                // Decided before the playlist field is replaced, comparing the service's playlist
                // with the old one. Example: a service on another screen's playlist gives false,
                // so the service keeps that playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes come from preferences and override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio460728_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must run before refreshList so the new list already carries the service's
                    // current index when it is displayed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saving right after loading writes the stored modes back to the file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The blink restarts when our playlist is paused, as on connect.
                    updatePlaybackUi();
                    if (audioService != null && isOurPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No stored playlist, so it is rebuilt from the resource arrays instead.
            if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded, so expand it using the service.
                expandPlaylist();
                return;
            }
            // Same as a load, except nothing is saved here, since the expand request already asked
            // the manager to save, and the spinner is stopped.
            if ("com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio460728_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The service's playlist and start position are only set when the earlier
                    // check allowed it.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when no playlist came back.
                stopRefreshAnimation();
                return;
            }
            // For ERROR broadcasts the status extra holds a PlaylistStatus constant name; only
            // ERROR_EXPANDING needs handling here.
            if (!"com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460728.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status text is not a
                    // constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts: state changes, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist.
            if (!isOurPlaylistPlaying()) return;
            // The state extra is a PlaybackState constant name; after any state change the list is
            // refreshed so the highlight moves.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerState);
                switch (playbackState) {
                    // Preparing shows the pause button and zero progress at once, before playback
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, since the check above already
                        // confirmed our playlist.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and the buttons and blanks the title, unless the
                    // no_track placeholder is showing.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // An empty title, not the placeholder, marks a stopped track;
                        // updatePlaybackUi then does not replace it with the service's text.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing redraws everything through updatePlaybackUi, which also restarts the
                    // once-a-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // A highlight change may be needed.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The extra is used as seek-bar progress and formatted for the label; 0 is used when
            // missing.
            if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
                return;
            }
            // An empty text shows the placeholder; while the service is stopped and a real title
            // is set, the title is blanked instead.
            if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Matches the Stopped case above, so a late text update does not bring back a
                    // stopped track's title.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && trackTitle != null
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR broadcasts reach this block; the error text replaces the title.
            if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files
    // on disk and with what the audio service is currently playing.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the cache connection before execute; the background work reads the activity's
         * fields through it.
         */
        Audio460728 activity;

        /**
         * Runs on a background thread, reading the activity's playlist and services directly. With
         * the audio service it also aligns each item's playing state; without it, only downloaded
         * flags are matched against the disk.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlistField = activity.playlist;
            boolean changed = false;
            // Needs a playlist and a connected cache service, else it reports no change.
            if (playlistField != null && activity.cacheService != null) {
                // With caching off no file counts as present, so every downloaded flag is cleared
                // below.
                boolean cacheFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // The playlist is read through activity.playlist again, after the null check on
                // playlistField.
                if (activity.audioService != null) {
                    boolean inSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = inSync ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass so onStop can end a long loop early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String file = item.uri;
                        boolean isServiceItem = item.isSameAs(serviceItem);
                        if (activity.cacheService.hasCacheItem(file)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                            // A downloaded flag without a file on disk, or with caching off, is
                            // cleared. A state of DOWNLOADED without the flag becomes downloaded
                            // if the file exists, else NONE. Example: flag set but file deleted
                            // gives setItemDownloaded(false).
                            if (cacheItem.downloaded) {
                                if (!(cacheFiles && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Either way the entry changes, so changed is set after the two
                                // branches.
                                if (cacheFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(file, true);
                                } else {
                                    activity.cacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Read from the object fetched before the updates above, so later
                            // checks use the state as it was read.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download enabled, items still queued are queued again in
                            // the cache service.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!inSync || !isServiceItem)) {
                                // A PLAYING or STREAMING item that is not the service's current
                                // track is marked STOPPED.
                                activity.cacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item takes STREAMING, PLAYING or PAUSED from the
                        // service; a service neither playing nor paused leaves it untouched.
                        if (inSync && isServiceItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // continue skips setItemStatus and leaves changed as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(file, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled, by the same
                    // rules as above.
                    int numItems = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String file = item.uri;
                        if (activity.cacheService.hasCacheItem(file)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                            // Already consistent entries continue early, so changed is set only
                            // when an update was made.
                            if (cacheItem.downloaded) {
                                if (cacheFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(file, false);
                            } else {
                                // Entries neither flagged downloaded nor in DOWNLOADED state are
                                // left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(file, true);
                                } else {
                                    activity.cacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and refreshes the list only when an item changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list view is checked because the activity's views may be gone by the time the
            // task finishes.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
