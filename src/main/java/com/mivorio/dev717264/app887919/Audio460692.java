/*
 * Runs the audio player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for the download cache, and mirrors the playback state into a
 * seek bar, time labels, a title line and the play/pause, shuffle and repeat controls. The
 * playlist either comes from Audio460692_PlaylistManager through local broadcasts (load, expand
 * and save of a JSON file) or, when the track resources are not expandable, is built directly in
 * onCreate. onStart sets up the service bindings and three local receivers, and onStop tears them
 * down again. Most callbacks first compare the activity's playlist with the service's through
 * isSamePlaylist, so the UI only follows playback that belongs to this list. Shuffle and repeat
 * modes are stored in a named SharedPreferences file, which is read first whenever a mode is
 * needed.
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
import android.net.Uri;
import android.os.AsyncTask;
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
 * Serves as its own click listener for the transport buttons and as the PlaylistAdapter's
 * row-click and context-menu listener, so list rows and buttons share one dispatch path.
 */
public class Audio460692 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Text for the sections of track info dialog 2. showTrackInfo fills these fields and
     * onPrepareDialog reads them. They go through the saved instance state, so the dialog can be
     * rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * isNewErrorHtml compares this value with a live stream's uri. When the two are equal, dialog
     * 3 skips the stream query and shows empty metadata. It is only written when it is restored
     * from the saved state in onCreate, so within one instance it starts out null.
     */
    volatile String lastErrorHtml;
    /**
     * Item whose info dialog 3 is fetching. The context menu sets it before showDialog(3).
     * showTrackInfo, a cancel of the progress dialog, a failed asset open and onDestroy clear it.
     * It is parcelled into the saved state, and when it is present on recreation onCreate loads
     * the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task started by onPrepareDialog. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo drops the reference once the result arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while dialog 2 should show the fetched info. onPrepareDialog fills the dialog only when
     * it is set. The dialog's OK button and its cancel listener reset it.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate fills it from AppTheme.getThemeId. It is then used as the index
     * passed to AppTheme.getAppName for the fallback share text.
     */
    int stationIndex = -1;
    private Playlist playlist;
    private PlaylistLoader playbackState;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;
    private String trackTitle;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the permission
     * dialog, the system settings screen and the permission callback. Its value is 1, 2 or 3,
     * matching the context-menu group. -1 means nothing is pending, and every exit path resets
     * both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * Main foreground tint for buttons, time labels and active indicators. applyThemeColors
     * replaces this initial value from the theme or from the supplied colour.
     */
    private int shuffleColor = -536870913;
    /**
     * Secondary tint used for the shuffle and repeat indicators in their inactive state.
     * applyThemeColors derives it from shuffleColor.
     */
    private int repeatColor = -536870913;
    /**
     * serviceBound becomes true once onServiceConnected runs. serviceBinding is set as soon as
     * bindService is called. onStart checks both flags so it does not bind twice, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int backgroundColor;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private boolean retainingConfig;
    /**
     * Refresh action item. It is only set while onCreateOptionsMenu keeps the refresh entry, so it
     * is null before the menu exists and after the entry has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem was still null.
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean refreshing;
    /**
     * Decides whether the options menu keeps its refresh item. It is true only when the playlist
     * comes from the expandable resource set.
     */
    private boolean needRefresh;
    /**
     * Requests playback of track 0 once both the service and the playlist are available. It is
     * cleared in onCreate and whenever the request is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever comes last, the service connection or refreshPlaylistView, plays it, and both
     * places reset it to -1 so it fires at most once.
     */
    private int autoPlayTrack = -1;
    private boolean blinkVisible = false;
    /**
     * On each tick the timer flips the current-time label between visible and invisible, which
     * makes the label blink while playback is paused. showCurrentTimeView stops the timer and
     * forces the label visible again.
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
     * A no-argument Handler binds to the Looper of the thread that constructs the activity, which
     * is the main thread. Its posted runnables therefore touch dialogs and views safely from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private static boolean sAutoStart = true;
    /**
     * Static, so one instance is shared by every instance of this activity. shouldShowAds asks it
     * on each call.
     */
    private static MivorioActivity.AdGate sLicenseChecker = new MivorioActivity.AdGate();

    private boolean cacheBound;
    /**
     * Callback for the AudioService binding. On connect it adopts the service, refreshes the
     * controls and reconciles the two playlists. It then runs any pending autoplay and redraws the
     * mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. get() can yield null, which is why
            // every later use checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled. If the service is on
            // another playlist at this point, the controls show the "no track" state.
            updatePlaybackControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the playlists. If the service holds a non-empty playlist equal to ours,
            // the activity adopts the service's instance, so both share one current index and
            // state. Otherwise the activity hands its own playlist to the service. Either way
            // startPosition is set to 0 and autoplay is turned off, so the handoff itself never
            // starts playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay from the launch intent runs only when the service is stopped, or paused
                // on a different playlist. It is consumed in every case. For example, with
                // AutoPlayTrack=3 and the service paused on this same playlist, nothing plays and
                // autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, because the service may have
            // changed the modes while the activity was unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so null checks
            // elsewhere still pass until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Callback for the AudioCacheService binding. It switches the service to the shared cache file
     * and merges in the per-activity file, then starts CacheSyncTask. The task starts last so that
     * it sees the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460692_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460692.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackState = null;
        }
    };

    /**
     * The action item exists only after onCreateOptionsMenu. Calls that come earlier, such as
     * expandPlaylist from onCreate, set refreshing instead, and the menu callback later replays
     * the spinner.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Also runs from onStop, so a spinner is never left running when the menu is rebuilt later.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Polls the service once a second while it is playing. Each run schedules the next one only if
     * isPlaying() is still true, so the loop ends by itself on pause or stop and also ends when
     * the service is gone. A position of -1 means the position is unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up again on every call
     * because onStop nulls it. When there is no service or the service is playing another list,
     * the bar resets to a disabled "no track" state and the list is redrawn.
     */
    private void updatePlaybackControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTimeView();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        progressBar.setEnabled(true);
        // Duration and position are read only once the service reports the track as prepared.
        // Before that only the progress is zeroed.
        if (audioService.isPrepared()) {
            progressBar.setMax(audioService.getDuration());
            // The title is replaced only when none is shown or the placeholder is shown. A title
            // or error message that a broadcast has already set is kept.
            if (trackTitleView == null || trackTitle == null || trackTitle.equals(
                    getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progress;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                progressBar.setProgress(position);
                progress = position;
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                progressBar.setProgress(0);
                progress = 0;
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the one-second progressUpdater loop, but only while the service is playing.
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            progressBar.setProgress(0);
        }
        // The listener is attached again on every call. It seeks only when the user drags the bar
        // and the service is on this playlist. In every case the time label follows the thumb.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of the two buttons is visible. Pause is shown only when the service is playing
     * this activity's playlist, so playback of another list always offers Play. The buttons are
     * looked up lazily, because callers can run before they are cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the share text for an item. The title is followed by whichever of album, artist and
     * year are non-empty, in parentheses and comma-separated. For title "Song", empty album,
     * artist "Band" and year "1999" the result is "Song (Band, 1999)". A remote item also gets a
     * space and its uri. With no title only the uri is used, and with a null item an empty string
     * is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackInfo = title;
                String album, artist, year;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Dispatches the player-bar buttons. Play, pause and stop are sent as start intents to the
     * bound service's class, so each of them needs audioService. Prev and next either drive the
     * service or, when the service is on another list, only move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The activity's playlist is handed over before playing, so Play always plays this
                // list from its current index. The index falls back to 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getString(R.string.Audio460692_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the step goes to the service. Otherwise only
            // the local cursor moves and the rows are redrawn. Nothing starts playing in that
            // case.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and each change shows a toast naming the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * The playlist is passed to the manager through its static setLoadedPlaylist slot rather than
     * in the intent. The service then reads it from that slot and writes it to the named JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.SAVE",
                null, this, Audio460692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460692_playlist.json");
        Audio460692_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles results from Audio460692_PlaylistManager. A loaded or expanded playlist replaces the
     * activity's playlist. A missing saved file triggers an expansion, and an expansion error only
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // playlistWasPlaying becomes true when the service holds no playlist or holds the
                // same one, and stays false when the service is null. When it is true, the freshly
                // loaded instance is pushed to the service.
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        playlistWasPlaying = false;
                    } else {
                        playlistWasPlaying = true;
                    }
                }
                // The modes are read before the playlist is replaced, so the loaded playlist
                // inherits the stored shuffle and repeat modes instead of the ones saved in its
                // file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460692_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. syncPlaylist copies the service's current track and state
                    // onto the new list before the rows are drawn, and only then is the list saved
                    // again.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        playlistWasPlaying = false;
                    } else {
                        playlistWasPlaying = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460692_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name it does not know, so
                    // STATUS must be a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the service's broadcasts. Every action is ignored unless the service is on this
     * activity's playlist, so events from another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // STATE must carry a PlaybackState name, because valueOf rejects anything else.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(
                        stateValue);
                switch (newState) {
                    // While the track is preparing, the pause button is shown early and the
                    // position is reset, so the bar does not show the previous track's time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, and it blanks the title unless the "no track"
                    // placeholder is showing. The placeholder is kept.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if (trackTitle != null && !trackTitle.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    // The pause state starts the blinking of the time label, and the next
                    // Preparing, Stopped or Playing event ends it through showCurrentTimeView.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, because the adapter's per-row display
                // depends on the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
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

    /**
     * Stops the blinking and forces the label visible, because the blink timer can leave it hidden
     * mid-cycle.
     */
    private void showCurrentTimeView() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag set here is cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The scroll offset of the info
     * dialog is captured only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    /**
     * A background of -1 keeps the current controls background. The foreground is passed on
     * unchanged, so -1 there means the colour is taken from the theme.
     */
    @Override
    protected void applyColors(int background, int foreground) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * With -1 the foreground colour comes from the toolbar_theme attribute. If that attribute is
     * absent (resource id 0), shuffleColor keeps its previous value. repeatColor is then derived
     * from shuffleColor as the theme's secondary colour, and the result is applied to every
     * player-bar control.
     */
    private void applyThemeColors(int toolbarColor) {
        int toolbarTheme;
        // -1 means: derive the foreground colour from the toolbar theme
        if (toolbarColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                shuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            shuffleColor = toolbarColor;
        }
        repeatColor = shuffleColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), shuffleColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(shuffleColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(shuffleColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(shuffleColor);
        }
    }

    /**
     * When the activity comes back from the stopped state, an expandable playlist is refreshed
     * from the manager's persisted status. EXPANDED triggers a new expansion. SAVED reloads the
     * file with a maximum age of 86,400,000 ms, that is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageMillis = 86400000L;
                loadPlaylist(ageMillis);
            }
        }
    }

    /**
     * SHUFFLE is tinted with the main colour, while SEQUENTIAL and unknown modes get the secondary
     * colour, so only an active shuffle stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = repeatColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS uses the same icon as OFF and differs only by the
     * final main-colour tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = repeatColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets up the screen in a fixed order. The control bar is inflated and its click listeners are
     * wired, then the list is prepared and saved state is restored. After that the playlist is
     * either requested from the manager or built directly. Finally the ad banner, the display
     * rotation and the theme colours are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460692_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep their own ids, which the findViewById calls
            // below rely on.
            viewStub.setInflatedId(View.NO_ID);
            // inflate() returns the inflated view. If that is null, the stub is hidden rather than
            // left in place.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is sized by its layout, not by its content.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppTheme.getThemeId(this);
        }

        // hasTrackInfo marks that a track info fetch was pending when the state was saved.
        // Together with showingTrackInfo, it makes the playlist load use a maximum age of 0
        // instead of 24 hours.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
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
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start. After recreation, savedInstanceState
        // is non-null, so a rotation does not trigger playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable resource set asks the manager to load the saved
        // JSON file, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // Otherwise the playlist is built right here from the four resource arrays and shown at
        // once.
        if (Audio460692_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460692_track_types,
                        R.array.Audio460692_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long ageMillis = showingTrackInfo || hasTrackInfo ? 0L : 86400000L;
                loadPlaylist(ageMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460692/playlist_130";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio460692_track_files,
                        R.array.Audio460692_track_titles,
                        R.array.Audio460692_track_descriptions,
                        R.array.Audio460692_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460692_track_types,
                        R.array.Audio460692_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio460692_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is granted, the pending request moves on
     * to the storage-permission step. If it is refused, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so the check is
     * treated as passed.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound. The request is recorded first. Without storage permission,
     * the method either shows an explanation dialog whose OK button asks for the permission, or
     * asks directly, and the answer arrives in onRequestPermissionsResult under the same code.
     * With permission, it maps request codes 1, 2 and 3 to types 1, 2 and 4 and clears the pending
     * state.
     */
    private void checkStoragePermissionThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set to requestCode at the top, so
                                        // the permission callback receives the same 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio460692.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not write system settings. After the user confirms, the system
     * page for this package opens with request code 50, and onActivityResult resumes from there. A
     * decline or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
     * Binds both services once, guarded by the two flags. It then registers the three local
     * receivers, each only when onStop has cleared it, and finally brings the controls up to date.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            // Both bindings are made together here, and onStop unbinds both together, so the two
            // connections have to stay paired.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position and the current track are saved each time the activity pauses.
     * refreshPlaylistView later restores the scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers. Broadcasts
     * therefore stop reaching the activity while it is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460692_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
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

        // Cached views are dropped so that the lazy lookups find them again after the next
        // onStart.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAnimation();
    }

    /**
     * Cancels any info fetch and stops the blink timer, so neither calls back into a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460692_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // The decision is delegated to the shared AdGate with the key "none".
        return sLicenseChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds a row's context menu. The item id carries the row position, and the group id selects
     * the action handled in onContextItemSelected: 6 for track info, 1 for ringtone (only when
     * telephony is present), 2 for notification, 3 for alarm and 4 for share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share action is pinned to the bar or removed. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem impMI = menu.findItem(R.id.share);
            if (impMI != null) {
                impMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (impMI != null) {
                    impMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    impMI.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current stored shuffle and repeat modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave handled false, so they are also passed to super after the mode has
     * changed. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio460692_activity_title);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, plus the uri for a remote
                // item. If the service has nothing prepared, the text comes from the local current
                // item. If the text is still empty, the app name for stationIndex is used.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppTheme.getAppName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores it under
     * PLAYLIST_MODE. The service's list is shuffled again only if its order differs from the local
     * one. When the activity has adopted the service's instance, that list is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call made right after this
                // reads the new value.
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Central test used throughout the class. The UI follows the service only when both exist and
     * the service's playlist is the same as this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastErrorHtml. A null uri therefore counts as
     * not new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * The same listener serves OK and Cancel, and it tells them apart by which. A back-press or an
     * outside touch calls onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Managed dialogs. Id 2 is the track info view and id 3 is the indeterminate "getting info"
     * progress dialog. The platform creates each one once and caches it, which is why the content
     * is filled in onPrepareDialog and removeDialog(3) is used to discard the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info,
                                null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds it again from scratch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show. For dialog 2, each section (artist, album, year, stream info,
     * description) is shown with its heading and divider only when its text is non-empty. For
     * dialog 3, the fetch is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoDescription);
                        titleText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after layout
                        // has measured the description. A scrollTo made before layout would be
                        // lost.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == 3) {
            // Chooses the fetcher for the item. A live stream whose uri differs from lastErrorHtml
            // is queried as a stream, and otherwise it gets empty metadata at once. An asset is
            // opened from the playlist folder, and any other item is fetched remotely. Each task
            // reports back through showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        Audio460692_StreamInfoListener callback = new Audio460692_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio460692_TrackInfoListener callback = new Audio460692_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String trackFilename = item.uri;
                            // Asset paths are "folder/file". Without a playlist the folder
                            // defaults to the built-in name, and an empty folder leaves the bare
                            // file name.
                            String audioFolder = playlist != null ? playlist.folder : "Audio460692/playlist_130";
                            String trackFile = trackFilename;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackFile = audioFolder + "/" + trackFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFile);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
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
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, for example after a restore with no item, the progress
                // dialog is removed at once through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Callback from the info listeners. It clears the fetch state and then, on the handler's
     * thread, closes the progress dialog, fills the dialog-2 fields and shows the dialog. Artist,
     * album and year are always blanked here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackMetadata info) {
        trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastStr = "";
                    // Stream metadata adds the song title below the item title, separated by a
                    // blank line. The info section then gets five lines: online or offline status,
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    // The identity check against TrackMetadata.empty() skips all of this for the
                    // empty placeholder.
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }
                        shoutcastStr = getString(
                                info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                lineSep;
                        shoutcastStr += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSep;
                        shoutcastStr += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSep;
                        shoutcastStr += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSep;
                        shoutcastStr += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                    }
                    trackInfoShoutcast = shoutcastStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * The item id is the row position, and -1 means the item is not one of these row actions. The
     * group id selects the action. Groups 1 to 3 set a sound after the write-settings and storage
     * permission steps, 4 shares, 6 opens track info, 11 to 13 and 19 manage the cache, and 14 to
     * 18 control playback of that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String nowPlaying = buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;
            // Download then play. The play intent carries the track index, the playlist id, the
            // manager's action prefix and the title, plus a nested PendingIntent that reloads the
            // saved playlist. The cache service fires it after the download. Each PendingIntent
            // gets its own IdGenerator request code, because PendingIntents that differ only in
            // their extras would otherwise match one another.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable()) {
                        if (!item1.type.isLiveStream()) {
                            int startServiceRequestCode = IdGenerator.next();
                            Playlist queue = playlist;
                            String title = item1.title;
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", queue.id);
                            }
                            String managerClass = Audio460692_PlaylistManager.getActionPrefix();
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", managerClass);
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }
                            String queueFilename = "Audio460692_playlist.json";
                            Intent queueIntent = Audio460692_PlaylistManager.createLoadIntent(this, queueFilename);
                            PendingIntent pendingQueueIntent = PendingIntent.getService(this, IdGenerator.next(), queueIntent, 0);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", pendingQueueIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, startServiceRequestCode, intent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise the same request is sent as a DOWNLOAD start intent
                                // with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getString(R.string.Audio460692_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without playing it. Live streams and items that are not
            // downloadable are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isDownloadable()) {
                        if (!item1.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(item1.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                buildEventName();
                getString(R.string.Audio460692_activity_title);
                break;
            // Pause, stop and restart act only when the row is the service's current track on this
            // same playlist. startPosition and autoplay are reset first, so the command cannot
            // trigger a new start.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restarts the row's cached copy. For the current track it seeks to 0 and resets the
            // cache size, and for any other row it only resets the size. Rows are redrawn only if
            // something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean restartedServicePlaylist = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        restartedServicePlaylist = true;
                        if (audioCacheService != null) {
                            String fromUri = playlist.getUri(trackIndex);
                            audioCacheService.setItemSize(fromUri, 0);
                        }
                    } else if (audioCacheService != null) {
                        restartedServicePlaylist = true;
                        String fromUri = playlist.getUri(trackIndex);
                        audioCacheService.setItemSize(fromUri, 0);
                    }
                    if (restartedServicePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through a start intent when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item1.uri);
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
     * An empty grantResults array means the request was cancelled. Codes 1, 2 and 3 map to sound
     * types 1, 2 and 4, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and for type 1 that telephony is present. Only
     * then does it start SetRingtoneService with the item, the playlist folder and the type. Each
     * failed check shows its own toast.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // disables the ringtone option.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(state);
    }

    /**
     * Only types 1, 2 and 4 are accepted, matching the values setAsRingtone receives. Any other
     * value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, which covers RecyclerView.NO_POSITION.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getString(R.string.Audio460692_activity_title);
    }

    /**
     * Moves the local cursor and then looks the item up through the adapter. Playback starts only
     * when both an item and the service exist, and otherwise only the cursor moves. When the
     * binding has dropped, the play intent is also used to bind again, and onServiceConnected then
     * refreshes the controls.
     */
    private void playTrackAt(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);

                startService(intent);
                // The title view is dropped, so the next setTrackTitle looks it up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
                return;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState keeps it under
        // StatusText.
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Returns SEQUENTIAL when the key has never been written, and null only when the preferences
     * object is null. A stored name that is no longer a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        } else {
            mode = null;
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's mode, then SEQUENTIAL
     * are used only when readShufflePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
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

    /**
     * Same precedence as getShuffleMode, with OFF as the last default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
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
     * Asks the manager to build the playlist from the four resource arrays and save it afterwards.
     * The static slot is seeded first with an empty playlist that carries the name, the source,
     * the current modes and the owning class. The spinner then runs until an EXPANDED or ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460692_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460692/playlist_130";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460692_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460692_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460692_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460692_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460692_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460692_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * maxAge is passed on to the manager as MAX_AGE_MILLISECS. onCreate uses 0 or 86,400,000, and
     * onRestart uses 86,400,000.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460692.PlaylistManager.action.LOAD",
                null, this, Audio460692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460692_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. Autoplay follows the same rule as in onServiceConnected, so whichever of
     * the two arrives last, the playlist or the service, plays the requested track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio460692));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Aligns a newly loaded playlist with the service before handing it over. Callers pass the
     * playlist field as queue. When the service's list does not match yet has the same identity,
     * the current index is taken from the service if its item there equals the playing item.
     * Otherwise the playing item is searched in the queue, first as an item and then by uri.
     */
    private void syncPlaylist(Playlist queue) {
        int currentTrack = -1;
        if (queue == null || audioService == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(queue)) {
                    return;
                }
                // For example, if the service reports index 4 but the playing item sits at index 2
                // of the reloaded queue, indexOf returns 2. If the item is not found at all, the
                // result is -1 and the queue keeps its own index.
                currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 || AudioItem.areSame(
                        servicePlaylist.getItem(currentTrack),
                        audioService.getCurrentItem()) == false) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if ((currentTrack = queue.indexOf(item)) == -1) {
                            currentTrack = queue.indexOfUri(item.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                if (queue.isValidIndex(currentTrack)) {
                    queue.setCurrentIndex(currentTrack);
                }
            }
            // The player state is copied, so rows drawn from the queue reflect the service's
            // state.
            queue.playerState = audioService.getState();
        }
        audioService.setPlaylist(queue);
        audioService.startPosition = 0;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and also the player
     * state and current track, into the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A named file, unlike getPreferences(MODE_PRIVATE), which is keyed by this activity's class.
     * Both mode preferences live here.
     */
    private SharedPreferences getPreferences4() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * One Toast is reused, so rapid mode changes replace the text on screen instead of queuing
     * toasts one after another.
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
     * Background pass that reconciles cache entries with the files on disk and, when audio
     * playback is bound, with the live player state. It reads the activity's fields from a worker
     * thread and checks isCancelled on each row, so onStop can stop it part way.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460692 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is compared, so no row
                    // counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentTrack;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                // An entry marked downloaded whose file is missing, or whose cache
                                // is disabled, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean found;
                                    found = false;
                                    if (cacheEnabled) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(
                                                    cacheItem.fileName);
                                            File f = new File(path);
                                            if (f.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (cacheEnabled) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(
                                                    cacheItem.fileName);
                                            File f = new File(path);
                                            if (f.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are queued again with the
                                // service, except live streams and items that are not
                                // downloadable.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (isCurrentPlaylist == false ||
                                                isCurrentTrack == false)) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written from the live service each
                            // pass, which marks a change when it is playing or paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence checks run, and the
                    // play states are left alone.
                    boolean found;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    found = false;
                                    if (cacheEnabled) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path =
                                                    activity.audioCacheService.getItemPath(
                                                            cacheItem.fileName);
                                            File f = new File(path);
                                            if (f.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found == false) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    found = false;
                                    if (cacheEnabled) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getItemPath(
                                                    cacheItem.fileName);
                                            File f = new File(path);
                                            if (f.exists()) {
                                                found = true;
                                            }
                                        }
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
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
}
