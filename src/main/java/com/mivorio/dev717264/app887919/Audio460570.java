/*
 * Shows a playlist of audio tracks defined by resource arrays, controls playback through a bound
 * AudioService and keeps per-track download state in step with a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers; onStop undoes all of this.
 * Service callbacks, broadcasts and user clicks all end up changing the shared playlist field and
 * redrawing through updatePlaybackUi and the list adapter. A playlist manager service loads the
 * playlist from a JSON file or builds it from the resource arrays, and its broadcasts replace the
 * playlist and hand it to the player. Shuffle and repeat modes are stored in shared preferences
 * and read back through getShuffleMode and getRepeatMode.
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

public class Audio460570 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean active = true;
    /**
     * One gate object shared by every instance of this activity; shouldShowAds asks it whether ads
     * are allowed.
     */
    private static MivorioActivity.AdGate adManager = new MivorioActivity.AdGate();

    /**
     * Created in onCreate before any call to refreshPlaylistView, which needs it to attach the
     * adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when both describe
     * the same playlist, and by the manager's result after a load or an expand. isPlayingPlaylist
     * compares it with the service's playlist to decide whether the controls reflect the player.
     */
    private Playlist playlist;
    /**
     * Set only when the refresh action is kept in the options menu; while it is null,
     * startRefreshAnimation defers the spinner instead of showing it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The three text views are looked up lazily by their setters; onStop clears trackTitleText so
     * it is looked up again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Set when playerConnection connects and cleared in onDestroy. While it is null, every play,
     * pause, stop and seek request in this class is skipped.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single Toast is reused so that a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and the share actions pass it to
     * AppTheme.getAppName.
     */
    int themeIndex = -1;
    private View trackInfoView;

    /**
     * Receives the AudioService binding. On connect it reconciles the service's playlist with this
     * activity's and carries out any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its reference; the
            // null checks on audioService below cover the case where no service comes back.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so the seek bar, times and buttons match the service
            // before the playlists are reconciled.
            updatePlaybackUi();
            // A pause that started while the activity was away is shown by starting the blinking
            // time display.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a non-empty playlist that is the same as this one, the
            // service's instance is adopted so both share one current index and state. If the
            // service has no playlist or an empty one, it is given this one without autoplay. A
            // different non-empty playlist in the service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A track requested through the launch intent plays only when the service is
                    // stopped, or paused on another playlist, so playback already running is not
                    // cut off. The index is reset afterwards so a later reconnect does not play it
                    // again.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
            // Icons are redrawn because the modes may now come from the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName s) {
            // Only the flag is cleared; audioService keeps its last value, so calls made through
            // it later still reach that object.
            serviceBound = false;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the AudioCacheService binding. It switches the cache to the shared
     * "audio_cache.dat" file, merges the older file named after this activity into it, and then
     * starts a CacheSyncTask to check each track's cache entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            String oldCacheFilename = "Audio460570_cache.dat";
            audioCacheService.mergeAndDelete(oldCacheFilename);
            // A new task is started on every cache connection; onStop cancels the current one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460570.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingAction = null;
        }
    };
    /**
     * Each time the timer runs this runnable, the current time text flips between visible and
     * invisible. blinkVisible starts false, so the first run hides it. stopBlinking stops the
     * timer and shows the text again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service once a second. It schedules itself
     * again only while the service reports that it is playing, so the chain ends on pause or stop
     * and is restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private String statusText;
    /**
     * pendingRingtoneType and pendingTrackIndex carry a ringtone request across the permission
     * dialogs and results; -1 in either field means nothing is pending. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, and is also used as the permission request
     * code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh create; -1
     * means nothing to autoplay.
     */
    private int autoPlayIndex = -1;
    /**
     * Both colours are overwritten by applyThemeColor, which onCreate calls before the controls
     * are shown.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding means bindService has been called; serviceBound means the player connection
     * is live. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers; nothing in this class changes
     * them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Track-info results are posted through it
     * so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean retainingConfig;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it then. It is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded from resources.
     */
    private boolean refreshActionPending;

    /**
     * Shows progress by expanding the refresh item's action view. Without the menu item, the
     * request is recorded in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            // The menu isn't ready yet; start the progress once it is.
            waitForMenu = true;
        }
        startProgressWhenReady = waitForMenu;
    }

    /**
     * Collapses the action view if the item exists, and clears any deferred start so a later menu
     * build does not bring the spinner back.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode. Null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            playlistRepeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return playlistRepeatMode;
    }

    /**
     * Scrolls to the row index that saveListPosition stored under "listIndex" in this activity's
     * private preferences, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Redraws the player controls from the service. When there is no service, or the service is
     * playing another playlist, it shows an idle state: the seek bar is disabled, times are 0:00
     * and the title is the no-track text. Otherwise it sets the seek bar range and position from
     * the prepared track, starts progress polling while playing and attaches the seek listener.
     * The seek bar is looked up again on each call because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so none of them keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are read only once the track is prepared; before that the
                // bar stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when there is no view yet or
                    // the no-track text is showing, so a title set by a broadcast, such as an
                    // error message, is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime == -1) {
                        setTotalTimeText("0:00");
                    } else {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only changes made by the user are
                // handled: the service seeks only if this playlist is the one playing, but the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            if (isPlayingPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
        }
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; other states, read-only
     * mounts included, give false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * statusText always mirrors the title passed in, even when the view cannot be found. Other
     * methods compare it with the no-track string, and it is saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
     * onPrepareDialog uses it to decide whether to fetch live stream details.
     */
    private boolean isNewBadHtml(String uri) {
        boolean newBadHtml = false;
        if (uri != null && ! uri.equals(lastBadHtml)) {
            newBadHtml = true;
        }
        return newBadHtml;
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. The list position goes to
     * the separate per-activity file returned by getPreferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Despite the parameter name, true means playback is running, which shows pause and hides
     * play. Exactly one of the two buttons is visible afterwards. Example: passing true while the
     * service plays another playlist still shows play, because isPlayingPlaylist is false.
     */
    private void updatePlayPauseButtons(boolean playVisible) {
        boolean isPlaying = (playVisible && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to "Audio460570_playlist.json". The
     * playlist is handed over through the manager's static slot rather than the intent, and is
     * placed there before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.SAVE", null, this,
                Audio460570_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460570_playlist.json");
        Audio460570_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Receives the result of a track-info fetch. It clears the pending task and item, then on the
     * handler's thread closes the progress dialog (3), fills the trackInfo fields and opens the
     * info dialog (2), whose views onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    String pad = System.getProperty("line.separator");
                    // Metadata counts only when it is not the TrackMetadata.empty() instance. A
                    // song title is put under the item title after two line separators; for item
                    // "Station A" and song "Song B" the title becomes "Station A", a blank line,
                    // then "Song B".
                    if (info != null && info != TrackMetadata.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + pad + pad + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusString;
                        // A non-zero status is shown as online; the listener counts and bitrate
                        // follow, one per line.
                        if (info.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = statusString + pad
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + pad
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + pad
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + pad
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description always starts scrolled to the top for newly fetched info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active colour; any other mode resets
     * the shuffle drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then redraws the icon,
     * saves PLAYLIST_MODE and shows the message. The service's copy is shuffled only when
     * hasSameOrder says its order differs from the local list, so the two lists are not reshuffled
     * separately when they already agree. commit writes the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and so shows no toast; the shuffle button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
     * Null is returned only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in colour: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode loopMode) {
        ImageView loopModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopModeView != null) {
            switch (loopMode) {
                case OFF:
                    loopModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    loopModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    loopModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    loopModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    loopModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    loopModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the icon, saves
     * REPEAT_MODE synchronously and shows the message if there is one. The repeat button passes a
     * message; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode loopMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(loopMode);
        }
        if (playlist != null) {
            playlist.repeatMode = loopMode;
        }
        updateRepeatIcon(loopMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", loopMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener gets both the OK and Cancel buttons and tells them apart by its
     * which argument. The cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, 
                onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(
                onCancelListener).create().show();
    }

    /**
     * Treated as capable unless a TelephonyManager reports PHONE_TYPE_NONE, so a missing manager
     * counts as a phone.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }

    /**
     * Before API 23 there is no runtime check for system settings writes, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(res);
    }

    /**
     * Stores the request, then runs it at once if storage write permission is already granted and
     * clears the pending fields. Otherwise it either shows a rationale dialog that leads to the
     * permission request, or requests permission directly. The type number is the request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType is read when the button is clicked, so
                                    // it must still hold the type stored above.
                                    ActivityCompat.requestPermissions(Audio460570.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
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
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
            }
        }
    }

    /**
     * Shows an explanation, and on OK opens the system screen that lets this package write
     * settings, using request code 50. onActivityResult checks the permission again and resumes
     * through setRingtoneWithPermission, which then checks storage permission. Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Uri packageUri = Uri.parse("package:com.mivorio.dev717264.app887919");
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                packageUri);
                            startActivityForResult(intent, 50);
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
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for a ringtone a device with a phone. Each failure shows a long toast. When
     * all pass, SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type. An index of -1 fails the isValidIndex check and shows the
     * could-not-get-item message.
     */
    private void setTrackAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(Audio460570.this, getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG);
                        toast.show();
                    } else if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(Audio460570.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent setIntent = new Intent(Audio460570.this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(Audio460570.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(Audio460570.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(Audio460570.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Looks up and caches the view on first use; a layout without the view turns the call into a
     * no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * With -1 the active colour is the toolbar theme's text colour; if the theme has no toolbar
     * attribute, activeColor keeps its previous value. The inactive colour is the theme's
     * secondary colour derived from the active one, or the active colour itself when there is no
     * toolbar theme. Transport buttons, title and times get the active colour; the shuffle and
     * repeat indicators start with the inactive one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context colors = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColor(colors);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;    // Inactive colour defaults to the active colour.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context colors = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(colors, activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currTimeView = (TextView) findViewById(R.id.time_current);
        if (currTimeView != null) {
            currTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the active colour goes to
     * applyThemeColor, where -1 again means the theme's colour.
     */
    @Override
    protected final void applyColors(int backgroundColor, int activeColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(activeColor);
    }

    /**
     * Asks the playlist manager service to load "Audio460570_playlist.json", passing maxAge in
     * milliseconds. onCreate and onRestart pass 1000 * 60 * 60 * 24 = 86,400,000, one day;
     * onCreate passes 0 when a track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.LOAD", null, this,
                Audio460570_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460570_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Both callers
     * assign playlist = newPlaylist first, so the matches check compares the service's list with
     * the new list itself. If the service holds a different playlist altogether, the method
     * returns without handing anything over. With no playlist in the service, newPlaylist is set
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist.matches(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is looked up in the new list, first
                    // as an item and then by URI. Example: the service plays an item whose URI
                    // sits at index 4 of the new list, so index 4 becomes current there.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the new list records whether it is playing, paused
                // or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist, keep the
     * stored shuffle and repeat modes, hand the list to the player and redraw. NOT_LOADED starts
     * an expand from the resource arrays. An ERROR with status ERROR_EXPANDING stops the refresh
     * spinner. SAVED broadcasts cause no change.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean savedControllableStatus;
            String statusString;
            if ("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because it compares the service's
                // list with the old one. True means the service had no playlist or was on this
                // one, so it may take the new list.
                savedControllableStatus = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap and written onto the new list, so the stored
                // preferences win over whatever the file held.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460570_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list is written back to the file after loading.
                    savePlaylist();
                    // The controllable case sets the list again after syncServicePlaylist, which
                    // may have returned early or left the service's own list in place.
                    if (savedControllableStatus) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing could be loaded, so the list is rebuilt from the resource arrays;
                    // expandPlaylist starts the refresh spinner.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        savedControllableStatus = (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                        Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                        Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio460570_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = saveRepeatMode;
                            playlist.shuffleMode = saveShuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (savedControllableStatus) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // The spinner started by expandPlaylist is stopped whether or not a
                        // playlist came back. The playlist is not saved here, because the expand
                        // request already asked the manager to save afterwards.
                        stopRefreshAnimation();
                    } else if (!"com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.ERROR".equals(action)) {
                        statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            // valueOf throws for a status name that PlaylistStatus does not
                            // define.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    }

    private PlaylistLoader pendingAction;

    /**
     * Plays a track by index. It makes the track current in the local list, takes the item from
     * the adapter, hands the playlist to the service and starts the service's play action with the
     * index. Without an adapter item or a service, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex)
                : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio460570.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes setTrackTitle and updatePlaybackUi look it up
                // again.
                trackTitleText = null;
                // After a disconnect the service is bound again with the same intent; otherwise
                // the UI is refreshed at once.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays (files,
     * titles, descriptions and types) and save it afterwards. An empty playlist carrying the name,
     * source, current modes and owner class is placed in the manager's static slot before the
     * service starts. The request uses the application context.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460570_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460570/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio460570_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460570_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460570_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460570_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460570_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460570_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Puts the playlist into the list, creating the adapter on first use with this activity as
     * context and as both listeners. It then restores the scroll position and, if the service is
     * known, carries out a pending autoplay or play-first request. Before the service connects,
     * both requests stay pending for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio460570));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!playFirstPending) {
                    // With nothing pending the method returns before playFirstPending is reset.
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * The stored preference comes first. The playlist, then the service, then OFF are used only
     * when loadRepeatMode returns null, which happens only if no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same lookup order as getRepeatMode: preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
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
     * Updates the controls from player broadcasts. Every broadcast is ignored while the service is
     * playing a playlist other than this one. State changes redraw the buttons, time, title and
     * rows; position changes move the seek bar; title changes and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist() == false) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state name is not a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked but the no-track text is left as it is.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh restarts progress polling; the buttons are then set to
                        // the playing state.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause makes the current time blink until playing or stopping calls
                        // stopBlinking.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing, the pause button is shown and the time is reset, because a
                    // new track is loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so each shows the track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when the seek bar is cached, which updatePlaybackUi
                // does.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A real title that arrives while the
                // service is stopped and a real title is shown is replaced by an empty string,
                // matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && (
                                statusText != null && ! statusText.equals(
                                getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Does nothing until the time view is cached. Otherwise it stops the timer and shows the text,
     * so a stop never leaves it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether the service's current playlist is this activity's playlist. Most control and
     * broadcast handling depends on this test.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * State of the track-info dialogs. trackInfoItem and trackInfoTask are set while a fetch is
     * running (progress dialog 3), and the string fields and scroll offset feed dialog 2. All
     * except the task are saved with the instance state and restored in onCreate.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private int backgroundColor;
    /**
     * Restored from and saved to the instance state under "LastBad7Html"; isNewBadHtml compares
     * stream URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings cache entries in line with files on disk and with the player. For each playlist item
     * that has a cache entry, it resets flags whose file is missing, queues pending downloads if
     * auto-download is on, and marks stale playing entries as stopped; the current track is then
     * marked playing, streaming or paused. It returns whether anything changed, and onPostExecute
     * redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460570 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needSync = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean queueAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When this playlist is not the one playing, currentItem is AudioItem.empty(),
                    // which the isSameAs checks below compare against.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked downloaded is reset when its file is missing, or
                                // when caching is disabled. Example: with caching off, every
                                // downloaded entry becomes not downloaded.
                                if (cacheItem.downloaded) {
                                    // Reset the item when its cached file no longer exists.
                                    boolean cacheExists = false;
                                    if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        cacheExists = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (! cacheExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needSync = true;
                                    }
                                } else {
                                    // An entry whose state is DOWNLOADED but whose flag is not set
                                    // is fixed according to the file: downloaded if it exists,
                                    // NONE if it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = false;
                                        if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheExists = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                        }
                                        if (cacheExists) {
                                            // Mark the state as loaded.
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            // Mark the file as NONE.
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needSync = true;
                                    }
                                }
                                // The else branch runs only when auto-download is on and the entry
                                // is QUEUED; then downloadable, non-live items are queued.
                                // Otherwise a PLAYING or STREAMING entry that is not this
                                // playlist's current item is set to STOPPED.
                                CacheItem.CacheState cache2State = cacheItem.state;
                                if (queueAllowed == false || cache2State != CacheItem.CacheState.QUEUED) {
                                    if (cache2State == CacheItem.CacheState.PLAYING ||
                                            cache2State == CacheItem.CacheState.STREAMING) {
                                        if (playlistIsPlaying == false || isCurrentItem == false) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            needSync = true;
                                        }
                                    }
                                } else {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            }
                            // The current track's state is set even when it has no cache entry
                            // yet.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needSync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needSync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Reset items whose cached file no longer exists.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = false;
                                    if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        cacheExists = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    }
                                    if (! cacheExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        needSync = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = false;
                                        if (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheExists = (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                        }
                                        if (cacheExists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needSync = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needSync;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needSync = (Boolean)result;
            if (! isCancelled()) {
                if (needSync) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The running sync task; onStop cancels it and clears the field.
     */
    CacheSyncTask cacheSyncTask;

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared gate with the key "none".
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460570_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void reloadAds() {
        // The superclass reloads its ads first, then the content banner is loaded into
        // contentAdLayout again.
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the permission was
        // granted, the stored request resumes through setRingtoneWithPermission, which still needs
        // storage permission; otherwise it is dropped. Other codes go only to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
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

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and plays the
     * current index, or 0 without a playlist. Pause and stop go straight to the service. Previous
     * and next go through the service only when it plays this playlist; otherwise they just move
     * the local cursor and redraw rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio460570.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio460570_activity_title);
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio460570.this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio460570.this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio460570.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio460570.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            Audio460570.this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            Audio460570.this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // The mode is read from preferences rather than from the playlist, so the cycle
                // follows what was last saved.
                Playlist.RepeatMode loopMode = getRepeatMode();
                switch (loopMode) {
                    case OFF:
                        loopMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(loopMode, Audio460570.this.getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        loopMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(loopMode, Audio460570.this.getString(
                                R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        loopMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(loopMode, Audio460570.this.getString(
                                R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action. onCreateItemContextMenu
     * adds groups 6 and 1 to 4 with the row index as item id; an item id of -1 and unknown groups
     * go to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share,
        // 11 stream, 12 download, 13 cancel, 14/15 play, 16 pause, 17 stop,
        // 18 stop and delete, 19 delete.
        switch (menuItem.getGroupId()) {
            case 6:
                // The item is stored and the progress dialog shown; onPrepareDialog for id 3
                // starts the actual fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone, notification and alarm follow the same path: the write-settings
                // permission is checked first, then setRingtoneWithPermission checks storage
                // permission.
                if (showRingtoneOption) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getString(R.string.Audio460570_activity_title);
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // buildNowPlayingText always wraps its text in the listening-to
                            // string; the app-name fallback applies only if that comes back empty.
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, this.themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast toast = Toast.makeText(Audio460570.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio460570.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 16:
                // Pause and stop act only when this playlist is in the service and the chosen row
                // is its current track; other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio460570.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio460570.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshView = false;
                    // For the current track the service seeks to 0 and the cache size is set to 0;
                    // for other tracks only the cache size is reset, and only if the cache service
                    // is bound. The list is redrawn when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        refreshView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        refreshView = true;
                    }
                    if (refreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                // Downloads a non-live track and plays it when the download is done. A PLAY intent
                // for AudioService carries the index, playlist id, manager prefix, title and a
                // PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh
                // request code from IdGenerator, since PendingIntents with the same request code
                // and intent filter fields would be treated as one and share extras.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && item.type.isLiveStream() == false) {
                        int intentId = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        AudioItem localItem = item;
                        Intent intent = new Intent(
                                "com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                Audio460570.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460570_PlaylistManager.getPrefix());
                        String title = localItem.title;
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460570_PlaylistManager.createLoadIntent(this,
                                "Audio460570_playlist.json");
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));
                        PendingIntent autoPlayIntent =
                            PendingIntent.getService(this, intentId, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with autoplay and the PendingIntent starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true,
                                    autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                    item.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY",
                                    true);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio460570_activity_title);
                        } else {
                            Toast toast = Toast.makeText(Audio460570.this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isDownloadable() && item.type.isLiveStream() == false) {
                            Intent cacheIntent;
                            // Queues a plain download, without autoplay, for a downloadable
                            // non-live item, directly or through a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; with none, the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Deletes the track's cached file, directly or through a DELETE intent
                        // when the cache service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen and starts getting the playlist. In order: inflate the music controls,
     * wire the buttons, set up the list, restore instance state, read the launch intent's autoplay
     * index on a fresh create, then load, build or wait for the playlist. Results of a load or
     * expand arrive through PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460570_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppTheme.getThemeId(this);
        }
        boolean showTrackInfo = false;
        // Restores the track-info dialog state and the refresh flags. A pending fetch item counts
        // as showing info, which later sets the load age to 0.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay request is read only on a fresh create, so a restored activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is idle, an expandable playlist is loaded from the file and any other
        // playlist is built at once from the resource arrays. When the manager is busy, only the
        // expandable flag is restored on a fresh create, and the spinner is shown if an expand is
        // running.
        if (! Audio460570_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460570_track_types, R.array.Audio460570_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // With no track-info dialog involved the maximum age is 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, one day; otherwise 0 is passed.
                loadPlaylist(showingTrackInfo == false && showTrackInfo == false ? 1000 * 60 * 60 * 24
                        : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the stored modes and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460570/playlist_14";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio460570_track_files,
                        R.array.Audio460570_track_titles,
                        R.array.Audio460570_track_descriptions,
                        R.array.Audio460570_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio460570_track_types,
                    R.array.Audio460570_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Audio460570_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // The display's rotation is recorded.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the active colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Builds the two track-info dialogs. Id 3 is an indeterminate progress dialog shown while a
     * fetch runs; cancelling it cancels the task and removes the dialog so it is built again next
     * time. Id 2 is the info dialog built from a fresh layout kept in trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read; OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Dialog.OnClickListener clickListener;
        Dialog.OnCancelListener cancelListener;
        switch (id) {
            case 3:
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
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                clickListener = new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        clickListener).setOnCancelListener(cancelListener).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is always shown as an action when enabled. Refresh is kept
     * only while refreshActionPending is set, and a deferred spinner request is replayed once the
     * item exists. Without the refresh action, refreshMenuItem is cleared so the spinner calls
     * become no-ops.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.audio_list_options_menu;
        inflater.inflate(menuResId, menu);
        if (showShareMenu) {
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
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Builds a row's menu with the row index as every item's id and the action as the group,
     * matching onContextItemSelected. Invalid indexes get no items at all, and the ringtone entry
     * appears only on phone-capable devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhoneCapable()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; others start playback of that row.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio460570_activity_title);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blink timer before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items change the mode but leave itemHandled false, so the
     * superclass also sees them. Repeat items count as handled only when a playlist exists. Share
     * builds a message from the player or the playlist; refresh saves the scroll position and
     * expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean itemHandled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        } else if (id == R.id.goto_current_track) {
            itemHandled = true;
            Toast toast = Toast.makeText(Audio460570.this, R.string.no_current_track,
                    Toast.LENGTH_LONG);
            toast.show();
        } else if (id == R.id.share) {
            Intent intent;
            String nowPlayingText = "";
            // With a prepared track, the message is the listening-to string with the service's
            // title, unless that is the no-track text. A remote item's URI is added after a space.
            // Without a prepared track, the playlist's current item is used.
            if (audioService != null && audioService.isPrepared()) {
                String playlistItem = audioService.getNowPlayingText();
                if (playlistItem != null && playlistItem.length() > 0) {
                    if (playlistItem.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = getString(R.string.listening_to,
                                playlistItem);
                    }
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item);
                }
            }
            // An empty message falls back to the listening-to string with the app's name.
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this,
                        this.themeIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            itemHandled = true;
        } else if (id == R.id.refresh) {
            // The position is saved first so restoreListPosition can scroll back after the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            itemHandled = true;
            getEventName();
            getString(R.string.Audio460570_activity_title);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio460570.this, audioService.getClass());
                startService(intent);
            }
            itemHandled = true;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(menuItem);
        }
        return itemHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause; retainingConfig is cleared here and set again
        // in onRetainCustomNonConfigurationInstance.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For id 2 it copies the trackInfo fields into the dialog and hides each section, with its
     * heading and line, when its text is empty. For id 3 it starts the fetch that matches the
     * item, and each listener later calls back into this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the no-title text.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // view has laid out the description.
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
        } else if (id == 3) {
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                // Live streams are fetched only when their URI is not lastBadHtml; otherwise the
                // info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new Audio460570_StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new Audio460570_TrackInfoListener(this, item);
                    // Asset files are opened from the playlist folder. Example: folder
                    // "Audio460570/playlist_14" and URI "a.mp3" give
                    // "Audio460570/playlist_14/a.mp3". An empty or null folder leaves the URI as
                    // it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio460570/playlist_14";
                            if (folder != null && folder .equals("") == false) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio460570_TrackInfoDefaultsTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without an item to describe, an error task is posted through the handler.
                if (handler != null) {
                    handler.post(new Audio460570_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes. Repeat defaults to the off entry
     * for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem itemToCheck = submenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = submenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone types used as request codes by
        // setRingtoneWithPermission. The stored track is set as that sound only if the first
        // result is granted, and the pending request is cleared in every case, unknown codes
        // included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, ads are refreshed and the playlist fetched again according to
     * the manager's last status: EXPANDED expands from resources again, SAVED reloads the file
     * with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460570_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int maxAge = 1000 * 60 * 60 * 24;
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig marks that a configuration change is under way.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state under the keys onCreate reads back. The scroll
     * offset is taken from the live view only while the info dialog is showing.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache service together, once per start, with BIND_AUTO_CREATE so
     * either is created if needed. It then registers the three local receivers and draws the
     * controls, which stay idle until the player connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache binding shares the player's flags, so both are bound here and unbound together
        // in onStop.
        if (serviceBound != true && serviceBinding != true) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    Audio460570.this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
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
        if (playlistExpandable) {
            if (! Audio460570_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound == true || serviceBinding == true) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, with 0 used when none is fully visible, plus the
     * playlist's player state and current track, in this activity's private preferences. Nothing
     * is stored before the layout manager exists.
     */
    private void saveListPosition() {
        int index = -1;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no fully visible row) is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Builds "Title (Album, Year, Artist)" and includes only the parts that are present. Example:
     * title "Song", no album, year "1999", artist "Band" gives "Song (1999, Band)". A remote item
     * has its URI added after a space. Without a title the URI alone is used. The result is always
     * wrapped in the listening-to string, even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = null;
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String album = item.album;
                String year = item.year;
                // The variable named shoutcast holds the item's artist.
                String shoutcast = item.artist;
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                boolean useShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (useAlbum || useYear || useShoutcast) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useYear) {
                            title += ", " + year;
                        }
                        if (useShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (useYear == false) {
                        if (useShoutcast) {
                            title += shoutcast;
                        }
                    } else {
                        title += year;
                        if (useShoutcast) {
                            title += ", " + shoutcast;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() <= 0) {
                        nowPlayingText = title;
                    } else {
                        nowPlayingText = title + " ";
                    }
                    nowPlayingText += item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
}
