/*
 * Drives a track-list screen with music controls: it builds or loads a Playlist, shows it in a
 * RecyclerView, and hands it to a bound AudioService for playback while a bound AudioCacheService
 * tracks downloaded copies. onCreate lays out the controls and either builds the list from
 * resource arrays or asks the Audio460655_PlaylistManager service to load or expand it; onStart
 * binds both services and registers local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The activity's playlist field and the service's list are reconciled through
 * isSamePlaylist, and most controls act on the service only when that check passes. Shuffle and
 * repeat modes persist in shared preferences, and each row's context menu offers track info,
 * sharing, downloads and setting a track as ringtone, notification or alarm sound behind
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

public class Audio460655 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean featureEnabled = true;
    /**
     * Background colour last applied to the music_controls layout; applyColors updates it only
     * when it is given a value other than -1.
     */
    private int controlsBackground;
    /**
     * Theme id, -1 until onCreate asks AppTheme for it; share text falls back to the app name
     * looked up with this id.
     */
    int themeId = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, as mapped in
     * checkStoragePermission and onRequestPermissionsResult; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track that pendingType applies to; it is set and cleared together
     * with pendingType, so both are -1 or together they name one request.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Comparing it to
     * the no_track string decides whether service updates may overwrite the title, and it survives
     * recreation through the saved state.
     */
    private String statusText;
    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text; applyThemeColor recomputes it, and secondaryColor is
     * derived from it for the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Playback service taken from the binder in onServiceConnected; it stays null until then and
     * is cleared in onDestroy, so every use is guarded by a null check or by isPlaylistActive.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection, null while unbound; the download and delete actions fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cm;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheBound;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested marks a bind already in
     * flight so onStart and playTrack do not bind twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The screen's own list. When the service already holds an equal, non-empty list,
     * onServiceConnected swaps this field for the service's instance so both share one cursor and
     * one state.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Flags deciding which context-menu and options-menu entries appear; onContextItemSelected
     * checks the context-menu ones again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Background job started once the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Phase of the paused-time blink: each BlinkTimer tick shows or hides the current-time view
     * and flips this flag.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList first has both a playlist and the
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set with no autoPlayTrack, the first track is started once the playlist and the service
     * are both available, and the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Inflated body of the track-info dialog (id 2); onSaveInstanceState reads its scroll position
     * from here.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be visible; saved across recreation and cleared
     * by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text fields shown in the track-info dialog, filled by applyTrackInfo and saved and restored
     * with the instance state.
     */
    String trackTitle;
    String albumName;
    String artistName;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info lookup is running or pending; saved as a parcelable so a lookup can start
     * again after recreation, and cleared when the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned empty metadata; isNewHtml refuses it so
     * the same request is not repeated. Declared volatile so a write on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Refresh action item from the options menu, or null when the menu is not built yet or has no
     * refresh action; beginProgress and endProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Whether the playlist comes from the manager service by load and expand rather than being
     * built directly; computed in onCreate and saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when beginProgress runs before the refresh item exists, so onCreateOptionsMenu can start
     * the progress view once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Local broadcast receivers, created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Connection to AudioService; on connect it reconciles the activity's list with the service's
     * list and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result is checked for null
            // below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refresh the controls first so seek bar, times and title reflect the service's
            // current state.
            updateTrackUi();
            // Blink state is not kept across recreation, so a paused session of this list restarts
            // the blinking time here.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this list outright, from the start and without auto-play.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play starts the requested track only if the service is stopped, or paused
                // on a different list, so a session already playing this list is not restarted;
                // the request is consumed either way. Example: the service is paused on another
                // screen's list and autoPlayTrack is 3, so track 3 starts.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators follow the stored modes, which take precedence over whatever the
            // service's list holds.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it switches to the shared cache file, merges
     * this screen's own cache file into it, then starts a CacheSyncTask against the current
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cm = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cm.switchCache("audio_cache.dat");
            cm.mergeAndDelete("Audio460655_cache.dat");
            // The task reads activity state through its activity field, so the field must be set
            // before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460655.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each tick toggles the current-time view between visible and invisible to mark a paused
     * track; stopBlink puts it back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time once per second; it reposts itself only while the service is
     * playing, so pausing or stopping ends the loop. A position of -1 means unknown and is shown
     * as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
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
     * Asks the playlist manager service to load the saved list file, passing the maximum age in
     * milliseconds the caller accepts. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadTrackList(long maxAgeMillis) {
        final Intent loadIntent = new Intent(this, Audio460655_PlaylistManager.class);
        loadIntent.setAction("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.action.LOAD");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460655_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Tints the shuffle button: SHUFFLE uses primaryColor and keeps the current icon, while
     * SEQUENTIAL and any other value reset the icon and use secondaryColor. The view is looked up
     * on each call, so a layout without it is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then updates the
     * indicator, stores the mode and shows msg when it is non-empty.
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
            // The service list is reshuffled only when its order differs from the activity list's,
            // so when both fields hold the same instance it is not shuffled twice. With no
            // activity list the service list is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (
                    playlist == null ? true : !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE with commit, which writes synchronously, so later reads
        // through savedShuffleMode see the new mode.
        SharedPreferences prefs = preferences();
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
     * Shows the repeat mode: OFF uses the plain icon tinted secondaryColor, ONE_TRACK the
     * repeat-one icon tinted primaryColor, ALL_TRACKS the plain icon tinted primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, refreshes the indicator,
     * persists it under REPEAT_MODE and shows msg when non-empty; menu items pass null so no toast
     * appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = preferences();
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

    /**
     * Called from lookup listeners. The lookup fields are cleared first so a recreated activity
     * does not restart a finished lookup, and the dialog work is posted to the activity's Handler,
     * created with the activity, so it runs on that thread rather than on the caller's.
     */
    private void showTrackInfo(final AudioItem item,
                       final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog (id 3), fill the fields, reset the scroll to the
                    // top, then open the info dialog (id 2).
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Without metadata only the
     * item title is used; with metadata a non-empty song title is appended after a blank line and
     * the listener statistics become five lines. Example: item title Radio and song title Tune
     * give Radio, two line separators, then Tune.
     */
    private void applyTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Empty metadata is recognised by identity with the TrackMetadata.empty() instance.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            final String NL = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + NL + NL + metadata.getSongTitle() : item.title;
            StringBuilder shoutcastText =
                    new StringBuilder(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline));
            shoutcastText
                    .append(NL)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(NL)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(NL)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(NL)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackShoutcast = shoutcastText.toString();
        }
        // Artist, album and year are cleared on every call, so those sections of the dialog stay
        // hidden.
        artistName = "";
        albumName = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Looks the view up lazily and caches it; when the layout lacks it the text is dropped.
     */
    void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A backgroundColor of -1 keeps the current controls background; the theme colour is applied
     * in every case.
     */
    @Override
    protected void applyColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            controlsBackground = backgroundColor;
            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackground);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme's text colour, and stays unchanged
     * when no toolbar theme is set. secondaryColor equals primaryColor unless a toolbar theme
     * supplies a derived one. Playback buttons and texts get primaryColor, the shuffle and repeat
     * indicators secondaryColor until their update methods retint them.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Preferences file for the shuffle and repeat settings; separate from getPreferences, which
     * holds the list position and player state.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. Null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            final String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        } else {
            return null;
        }
    }

    /**
     * The stored mode takes precedence; the playlist, then the service, then OFF are consulted
     * only when savedRepeatMode returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as savedRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL when
     * the key is missing.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            final String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        } else {
            return null;
        }
    }

    /**
     * Stored mode first, falling back to the playlist, the service, then SEQUENTIAL only when no
     * preferences are available.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            return mode;
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; if the menu is not built
     * yet the request is remembered in startProgressWhenReady instead.
     */
    private void beginProgress() {
        boolean show = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            show = false;
        }
        startProgressWhenReady = show;
    }

    /**
     * Collapses the progress view if present and drops any progress request still waiting for the
     * menu.
     */
    private void endProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to 0 when none is stored; uses the
     * activity's own preferences file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's player
     * state and current index; nothing is written without a layout manager.
     */
    private void saveListPosition() {
        int pos = RecyclerView.NO_POSITION;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Brings the controls in line with the service. When the service plays this list the seek bar
     * is enabled and filled from duration and position; otherwise everything resets to 0:00 and
     * the no_track title. The seek bar is looked up on each call because onStop drops it.
     */
    private void updateTrackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is set, or the status still reads no_track, so an error message or
                    // metadata text already shown is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPos = audioService.getCurrentPosition();
                    final String currentPosFormatted;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentPosFormatted = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentPosFormatted = "0:00";
                    }
                    setCurrentTime(currentPosFormatted);
                    final int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Starts the progress loop only while playing; progressUpdater keeps itself
                    // going after this.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is active; the time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts playback of a row: moves the list cursor, fetches the item through the adapter, hands
     * the list to the service and sends a play intent with the index. Nothing is sent when the
     * adapter has no item at that index or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                   this, audioService.getClass());
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropping the cached title view makes the next updateTrackUi take the title from the
        // service.
        trackTitleView = null;
        // When not yet bound the play intent itself is used for binding, and bindRequested keeps
        // onStart from binding a second time.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            updateTrackUi();
        }
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this list; every
     * other case shows play.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean playingThisList = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for null or for the URI whose lookup last returned empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks SetRingtoneService to set a track as ringtone, notification or alarm sound after
     * checking, in order: external storage mounted, a playlist, a valid index, an item, not a live
     * stream, and telephony when the type is ringtone. Each failure shows its own toast. The
     * service receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Records the text in statusText before touching the view, so status comparisons work even
     * without a title view.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String soundTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True only when the service is bound and holds a list equal to this screen's; most control
     * actions check this before talking to the service.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row taps start that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getString(R.string.Audio460655_activity_title);
        }
    }

    /**
     * Reacts to local broadcasts from the playback service, but only while the service holds this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is not a PlaybackState name.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the pause button and resets progress; Playing refreshes
                // everything; Paused shows play and starts the blink; Stopped resets progress and
                // blanks the title unless it already reads no_track.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateTrackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, since they show per-track playback state.
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time move to the position extra, 0 when it is missing.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; text arriving while the service is stopped is blanked
                // instead, unless the title already reads no_track.
                String stationText =
                        intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (stationText == null || stationText.length() == 0) {
                    stationText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stationText = "";
                    }
                }
                setTrackTitle(stationText);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded lists replace the activity's
     * list, take the current modes, are given to the service when it is on this list or empty, and
     * are shown. PLAYLIST_NOT_LOADED triggers an expand from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Computed before the playlist field is replaced, so it compares with the old list; a
            // service without a list counts as active.
            boolean activePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
            // Modes are read before the swap so the new list keeps the user's current shuffle and
            // repeat choices.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if ("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Playlist newList = Audio460655_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A freshly loaded list is written back to its file right away.
                    saveTrackList();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateTrackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable on file: rebuild the list from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist newList = Audio460655_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress ends even when the manager has no list to give.
                endProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Nothing to do
            } else if ("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the progress view; a status that is not a
                // PlaylistStatus name makes valueOf throw.
                final String statusString =
                        intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            endProgress();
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
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //Nothing to do
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
                //Nothing to do
            }
        }
    }

    /**
     * The intent carries only the file name, so the list to save is first handed to the manager
     * through setCurrentPlaylist.
     */
    private void saveTrackList() {
        final Intent saveIntent =
                new Intent("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.action.SAVE",
                        null, this, Audio460655_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460655_playlist.json");
        Audio460655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays. A named, empty list
     * with the current modes and owner class becomes the manager's current list, the array
     * resource ids go in the intent, and saving after expanding is requested; progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING reply.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
                new Intent("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio460655_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460655/playlist_96";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460655_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460655_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460655_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460655_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460655_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460655_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        beginProgress();
    }

    /**
     * Reloads the base class's ads, then the banner in contentAdLayout.
     */
    @Override
    public void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the list to the RecyclerView, creating the adapter on first use, restores the scroll
     * position, then runs any pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different list; the request is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460655));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gives list to the service while keeping the service's place. If the service holds a
     * different list the method returns without handing it over; for an equal list with changed
     * contents it finds the playing track in list, moves list's cursor there, and copies the
     * playback state.
     */
    private void adoptPlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // matches compares against the playlist field, which both callers have just set to
                // list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    int trackIndex = -1;
                    // Trusts the service list's own index only when the item there is the one
                    // playing; otherwise searches list by item, then by URI. Example: the service
                    // plays b.mp3 at index 4 and the reloaded list holds it at 2, so indexOf
                    // returns 2 and the cursor moves to 2.
                    final int serviceListPos = serviceList.getCurrentIndex();
                    if (serviceListPos != -1 &&
                            AudioItem.areSame(serviceList.getItem(serviceListPos), audioService.getCurrentItem())) {
                        trackIndex = serviceListPos;
                    } else {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = list.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(currentTrack.uri);
                            }
                        }
                    }
                    // When the track is not found (-1) the list keeps its own index.
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs a pending sound request once WRITE_EXTERNAL_STORAGE is granted. If already granted,
     * setAsSound runs at once and the request is cleared. Otherwise permission is requested, after
     * a rationale dialog when the system advises one; the request code is the pending type, 1 to
     * 3, so onRequestPermissionsResult can pick the sound type.
     */
    private void checkStoragePermission(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        int permissionCheck =
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio460655.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio460655.this.pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request.
                                        Audio460655.this.pendingType = -1;
                                        Audio460655.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio460655.this.pendingType = -1;
                                Audio460655.this.pendingIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        this.pendingType);
            }
        } else {
            //Permission has already been granted
            switch (pendingType) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value does
                // nothing.
                case 1:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases need no extra step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        //Not needed for Android 5.1 and lower
        return true;
    }

    /**
     * Asks the user, through a confirm dialog, to open the system write-settings screen for this
     * package; its result returns to onActivityResult with request code 50, which continues with
     * the storage permission.
     */
    private void requestWriteSettings(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        final DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent requestIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(requestIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio460655.this.pendingType = -1;
                                Audio460655.this.pendingIndex = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio460655.this.pendingType = -1;
                        Audio460655.this.pendingIndex = -1;
                    }
                };
        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Back from the write-settings screen: if the permission is now on and a request is pending,
     * continue with the storage step, else drop the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the list to the service and plays its current
     * index, or 0 with no list. Prev and next go through the service when it is on this list, and
     * otherwise only move the local cursor and redraw without playing. Shuffle toggles; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                            index);
                    service.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(service);
                    eventName();
                    getString(R.string.Audio460655_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent service = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent service = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    final Intent service = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent service = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode =
                    currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode =
                    currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the row menu. The item id is the row position and the group id names the action,
     * which is how onContextItemSelected gets both back. Nothing is added for an invalid position,
     * and the ringtone entry needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(NOTIFICATION_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(ALARM_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the row context menu; values 1 to 3 match the pendingType codes used by the
     * permission steps.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * The item id carries the row position; -1 goes to the base class. Each group checks its own
     * preconditions and reports the item as handled even when it ends up doing nothing; unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Showing dialog 3 runs onPrepareDialog, which starts the lookup for
                // trackInfoItem.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // The write-settings step comes before the storage step; both carry type and
                // position in pendingType and pendingIndex.
                case RINGTONE_GROUP:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares the describeTrack text as plain text, with the app name as fallback when
                // that text is empty.
                case SHARE_GROUP:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem =
                                    playlist.getItem(position);
                            if (audioItem != null) {
                                String trackTitle = describeTrack(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(
                                            R.string.listening_to,
                                            AppTheme.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live item and plays it afterwards. A pending play
                // intent carries index, playlist id, manager prefix, title and a pending load
                // intent for the list, each pending intent taking a request code from
                // IdGenerator.next(). The cache service gets it directly when bound, or through a
                // DOWNLOAD intent with AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                final int requestId = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio460655_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                                }
                                Intent loadListIntent = Audio460655_PlaylistManager.buildLoadIntent(this,
                                        "Audio460655_playlist.json");
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                loadListIntent,
                                                0));
                                final PendingIntent pendingPlayIntent =
                                        PendingIntent.getService(this, requestId, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    if (cm != null) {
                                        cm.download(audioItem.uri, false, true,
                                                pendingPlayIntent);
                                    } else {
                                        final Intent downloadIntent =
                                                new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    eventName();
                                    getString(R.string.Audio460655_activity_title);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing: queued on the bound cache service, or sent as a
                // DOWNLOAD intent with AUTOPLAY false when it is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cm == null) {
                                    final Intent downloadIntent =
                                            new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cm.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13: {
                    if (playlist != null && cm != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cm.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups start playback of the row.
                case 14:
                case 15: {
                    playTrack(position);
                    eventName();
                    getString(R.string.Audio460655_activity_title);
                    break;
                }
                // Sends the pause action only when the row is the current track of the list the
                // service holds.
                case 16: {
                    boolean startPlay = (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (startPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent playIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                // Same check as the pause group, sending the stop action.
                case 17: {
                    boolean stopPlay = (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (stopPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets a row: for the current track of the active list it also seeks to 0; the
                // cache entry size is set to 0 when the cache service is bound, and rows redraw
                // after any change.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cm != null) {
                                cm.setItemSize(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        } else if (cm != null) {
                            cm.setItemSize(playlist.getUri(position), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            final RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cm == null) {
                                final Intent deleteIntent =
                                        new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev717264.app887919.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cm.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Builds the listening_to text for an item. With a title, artist, album and year are added in
     * brackets, comma-separated, when present; remote items add their URI after a space. Without a
     * title the URI alone is used. Example: title Song, artist A, no album, year 1999 gives Song
     * (A, 1999).
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                trackTitle = audioItem.title;
                String artist = audioItem.artist;
                boolean isArtist = (artist != null) && (artist.length() > 0);
                String album = audioItem.album;
                boolean isAlbum = (album != null) && (album.length() > 0);
                String year = audioItem.year;
                boolean isYear = (year != null) && (year.length() > 0);
                if (isArtist || isAlbum || isYear) {
                    trackTitle += " (";
                    if (isArtist) {
                        trackTitle += artist;
                        if (isAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (isYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (isAlbum) {
                        trackTitle += album;
                        if (isYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (isYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }

            } else {
                String streamUrl = audioItem.uri;
                if ((streamUrl != null) && (streamUrl.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460655_activity_title);
    }

    /**
     * The static gate is asked with the fixed key none, and every instance of this screen shares
     * it.
     */
    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu, pins share as an action with its icon, keeps the refresh item
     * only when needRefreshAction is set, and starts progress now if beginProgress ran before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the options menu. goto_current_track only shows a toast. Share prefers the service's
     * now-playing text plus the remote URI, falls back to the current list item, then to the app
     * name. Repeat entries act only when a playlist exists. Refresh saves the scroll position
     * before expanding the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent = null;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String trackTitle = "";
            if (audioService != null && audioService.isPrepared()) {
                final String serviceTrack = audioService.getNowPlayingText();
                if (serviceTrack != null &&
                        serviceTrack.length() > 0 && !serviceTrack.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, serviceTrack);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(
                        R.string.listening_to,
                        AppTheme.getAppName(this, themeId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent service = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(service);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            eventName();
            getString(R.string.Audio460655_activity_title);
            handled = true;
        }
        if (shareIntent != null) {
            startActivity(shareIntent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(
                        currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the lookup item, the refused stream URI, dialog fields and scroll position, progress
     * and refresh flags, and the status text; onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read only while the dialog is showing; otherwise no
                // scroll value is saved.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", albumName);
        outState.putString("TrackInfoArtist", artistName);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 is the track-info view, whose OK and cancel both clear showingTrackInfo; dialog 3
     * is an indeterminate progress dialog whose cancel stops a running lookup, clears it and
     * removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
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
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 each time it is shown: each section (artist, album, year, statistics,
     * description) shows heading, line and text only when its field is non-empty, and hides all
     * three otherwise. For dialog 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title is replaced by track_has_no_title.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0
                                ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (artistName != null && artistName.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(artistName);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (albumName != null && albumName.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(albumName);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll is applied after the view lays out
                                // its new text; it happens only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams: a lookup starts unless this URI last returned empty metadata,
                    // in which case the dialog opens straight away with the item's own fields.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener delegate =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(TrackMetadata metadata) {
                                            if (metadata == TrackMetadata.empty()) {
                                                // Remember the failing status page so it is not requested again
                                                lastBadHtml = item.uri;
                                                showTrackInfo(item, TrackMetadata.empty());
                                                return;
                                            }
                                            showTrackInfo(item, metadata);
                                        }
                                    };
                            StreamInfoTask loader = new StreamInfoTask(delegate);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Other items: an empty result closes the progress dialog without showing
                        // info; any other result opens the info dialog with the item's own fields,
                        // since empty metadata is passed on.
                        trackInfoItem = item;
                        TrackInfoTask.Listener delegate =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackMetadata trackInfo) {
                                        if (trackInfo == TrackMetadata.empty()) {
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                    }
                                                });
                                            }
                                            return;
                                        }
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                };
                        // Asset paths are the playlist folder and the source joined by "/", for
                        // example folder "music" and source "a.mp3" give "music/a.mp3". An empty
                        // or null folder uses the source alone. Before the playlist has loaded, as
                        // after recreation, the folder this screen's playlist uses is taken.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(delegate);
                            trackInfoTask = infoTask;
                            try {
                                String source = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460655/playlist_96";
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + source : source;
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets are looked up by URI.
                            RemoteInfoTask infoTask = new RemoteInfoTask(delegate);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Cancels any running lookup and clears references before the base class tears down; the blink
     * timer is stopped so its ticks stop touching the time view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Saving the scroll position on every pause lets restoreListPosition return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Sets up views and state, then chooses how the playlist arrives. When the manager is idle an
     * expandable list is loaded from file, and a fixed one is built from the resource arrays at
     * once. When the manager is busy its broadcasts deliver the list, and the progress view shows
     * during an expand.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460655_activity_title);
        // The controls come from a ViewStub; if inflation yields no view the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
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
        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppTheme.getThemeId(this);
        }
        // Restores dialog and status fields after recreation; gettingTrackInfo notes an unfinished
        // lookup.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            albumName = savedInstanceState.getString("TrackInfoAlbum");
            artistName = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent info = getIntent();
        // Auto-play comes from the intent only on a fresh start, so recreation does not replay it.
        if (info != null && savedInstanceState == null) {
            autoPlayTrack = info.getIntExtra("AutoPlayTrack", -1);
            info.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio460655_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460655_track_types, R.array.Audio460655_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean skipLoading = showingTrackInfo || gettingTrackInfo;
                // The maximum age is 86,400,000 ms, which is 24 hours, or 0 while a track-info
                // dialog or lookup is being restored.
                long maxAge = skipLoading ? 0L : 86400000L;
                loadTrackList(maxAge);
            } else {
                // Fixed list: built now with the stored modes and shown directly, with no round
                // trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460655/playlist_96";
                Playlist.PlaylistExpander filledBuilder = builder.addTracks(this, R.array.Audio460655_track_files,
                        R.array.Audio460655_track_titles,
                        R.array.Audio460655_track_descriptions,
                        R.array.Audio460655_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = currentShuffleMode();
                filledBuilder.repeatMode = currentRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy the expandable flag is recomputed only on a fresh start;
            // after recreation the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460655_track_types, R.array.Audio460655_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460655_PlaylistManager.isExpanding(this)) {
                beginProgress();
            }
        }
        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 derives the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * On return to the screen an expandable list is refreshed: status EXPANDED triggers a new
     * expand, SAVED a reload accepting a list up to 24 hours old; other statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio460655_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadTrackList(86400000L);
            }
        }
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission and select the sound type; a grant
     * runs setAsSound for pendingIndex. The pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Binds the playback and cache services once per start with BIND_AUTO_CREATE, registers each
     * receiver that is not registered yet, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    this, AudioService.class);
            service.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateTrackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio460655_PlaylistManager.isSavingOrExpanding(this)) {
            saveTrackList();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when bound or still binding, and clearing bindRequested, lets the next onStart
        // bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        endProgress();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFile(String fileName) {
        return cm != null && fileName != null && fileName.length() > 0
                && new File(cm.getItemPath(fileName)).exists();
    }

    /**
     * Brings cache records in line with files on disk and with playback, off the main thread;
     * activity must be set before execute. For each track with a record, a downloaded flag without
     * a file is cleared and a DOWNLOADED state is confirmed or reset to NONE; with the service
     * bound, queued items may be re-queued and play states are corrected. Returns whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460655 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listChanged = false;
            if (activity.playlist == null || activity.cm == null) {
                if (activity.playlist != null) {
                    final AudioCacheService cm = activity.cm;
                }
            } else {
                // With the cache disabled every downloaded flag counts as missing.
                boolean cache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The playing track is considered only when the service holds this list;
                    // otherwise each row is compared with AudioItem.empty().
                    boolean shouldCheckCurrent = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    final AudioItem currentTrack =
                        (shouldCheckCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackSrc = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrack);
                            if (activity.cm.hasCacheItem(trackSrc)) {
                                final CacheItem ci =
                                        activity.cm.getCacheItem(trackSrc);
                                // Flag says downloaded but the cache is off or the file is gone:
                                // clear the flag.
                                if (ci.downloaded) {
                                    final String cacheFile = ci.fileName;
                                    if (!(cache && activity.isCachedFile(cacheFile))) {
                                        activity.cm.setItemDownloaded(trackSrc, false);
                                        listChanged = true;
                                    }
                                } else if (ci.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    final String cacheFile = ci.fileName;
                                    if (cache && activity.isCachedFile(cacheFile)) {
                                        activity.cm.setItemDownloaded(trackSrc,
                                                true);
                                    } else {
                                        activity.cm.setItemStatus(trackSrc,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                final CacheItem.CacheState cacheState = ci.state;
                                // With auto-download on, queued downloadable non-live items are
                                // queued again on the cache service.
                                if (autoDownload &&
                                        cacheState ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cm.queueDownload(audioItem.uri);
                                    }
                                } else if (cacheState ==
                                        CacheItem.CacheState.PLAYING ||
                                        cacheState ==
                                                CacheItem.CacheState.STREAMING) {
                                    if (!shouldCheckCurrent || !isCurrent) {
                                        activity.cm.setItemStatus(trackSrc,
                                                CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The playing track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused.
                            if (shouldCheckCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cm.setItemStatus(trackSrc,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cm.setItemStatus(trackSrc,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cm.setItemStatus(trackSrc,
                                            CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackSrc = audioItem.uri;
                            if (activity.cm.hasCacheItem(trackSrc)) {
                                final CacheItem ci =
                                        activity.cm.getCacheItem(trackSrc);
                                if (ci.downloaded) {
                                    String cacheFile = ci.fileName;
                                    if (cache && activity.isCachedFile(cacheFile)) {
                                        //Nothing to do
                                    } else {
                                        activity.cm.setItemDownloaded(trackSrc, false);
                                        listChanged = true;
                                    }
                                } else if (ci.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    final String cacheFile = ci.fileName;
                                    if (cache && activity.isCachedFile(cacheFile)) {
                                        activity.cm.setItemDownloaded(trackSrc,
                                                true);
                                    } else {
                                        activity.cm.setItemStatus(trackSrc,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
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
}
