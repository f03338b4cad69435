/*
 * Shows one audio playlist in a list with a playback control bar, and drives two bound services:
 * the audio service plays the tracks and the cache service tracks downloaded copies. The playlist
 * is either built at once from resource arrays or requested from Audio460715_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist. That
 * playlist is then pushed into the audio service. The audio service reports state, position and
 * title changes back through AudioServiceReceiver, and these are mirrored into the seek bar, time
 * labels, title and play/pause buttons. Bindings and receivers are made in onStart and released in
 * onStop. Most handlers null-check audioService and playlist, because either may arrive after the
 * other.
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

import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio460715 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean isFirstLaunch = true;
    /**
     * Shared by all instances of this activity; shouldShowAds asks it whether ads may be shown.
     */
    private static MivorioActivity.AdGate licenseChecker = new MivorioActivity.AdGate();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True while track info dialog 2 is meant to be visible. The trackInfo* strings below hold
     * what onPrepareDialog renders into that dialog, and onSaveInstanceState persists them so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until onServiceConnected runs and set back to null in onDestroy, so nearly every caller
     * checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to tell a real
     * title from the placeholder, and it is saved as StatusText.
     */
    private String currentTitle;
    private int controlsBackground;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the options menu existed, so that
     * onCreateOptionsMenu can replay it once refreshMenuItem is found.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded through the
     * playlist manager rather than built in place. It gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader pendingRequest;
    /**
     * Started each time the cache service connects, and cancelled in onStop so a running sync
     * stops looping.
     */
    private CacheSyncTask cacheSyncTask;
    private BlinkTimer blinkHelper;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves the theme id; sharing uses it to get the app name for the
     * fallback text.
     */
    int sourceId;
    private View trackInfoDialogView;
    /**
     * Together with pendingTrackIndex, this carries a set-as-sound request across the permission
     * prompts; -1 in either field means no request is waiting. Its value 1, 2 or 3 is also the
     * request code passed to requestPermissions.
     */
    private int pendingSoundType;
    private int pendingTrackIndex;
    private PlayerType streamType;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of stacking another one.
     */
    private Toast toast;
    /**
     * Tint for active controls, with secondaryColor used for inactive shuffle and repeat icons.
     * Both are recomputed by applyThemeColors.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound turns true only once the connection callback fires. serviceBindRequested turns
     * true as soon as bindService is called, so onStart binds once and onStop knows an unbind is
     * owed.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These flags start true in the constructor. Each one both adds its context menu entry and
     * guards the matching handler in onContextItemSelected.
     */
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    /**
     * Flipped by the blink runnable on every tick, so the current-time label alternates between
     * shown and hidden.
     */
    private boolean timeVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. Runnables posted from background info tasks therefore touch views on that thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * of onServiceConnected and refreshPlaylistView first has both a playlist and a service
     * consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack;
    /**
     * The item whose details are being fetched for dialog 3. It is saved as a parcelable, and its
     * presence after recreation counts as a dialog in progress.
     */
    AudioItem pendingTrackInfo;
    TrackInfoTask infoTask;
    /**
     * onCreate restores it from saved state. isDifferentFromLastHtml compares an item's uri
     * against it to decide whether stream info is fetched.
     */
    volatile String lastBadHtml;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the AudioService instance. The
            // cast fails if another binder type is delivered here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Playlist servicePlaylist;
            // Refreshes the control bar right away, so a track already playing in the service
            // shows up before the playlists are reconciled.
            updateControls();
            // If the service is paused on this activity's playlist, the time label starts
            // blinking, matching what the Paused broadcast would have done before the receiver was
            // registered.
            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused &&
                blinkHelper != null) {
                blinkHelper.start();
            }

            // Reconciles the two playlists. A service with no tracks gets this playlist without
            // starting playback; a service already holding the same playlist is kept, and its copy
            // is adopted below.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance makes the activity and the service share one
                    // object, so the current index and shuffle order stay in step. The adapter is
                    // repointed at that instance.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested auto-play track starts only if the service is stopped, or is paused
                // on a different playlist. Example: with the service paused on this same list,
                // autoPlayTrack 3 is dropped and the paused track is kept.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Icons are refreshed from the stored modes once the service is available, since
            // getShuffleMode and getRepeatMode can fall back to the service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same unwrapping as the audio connection. The cache file is then switched and the
            // per-activity file merged before CacheSyncTask starts, so the sync reads the cache
            // set up here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460715_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue. Each run reposts itself one second later only
            // while the service reports playing, so pausing or stopping ends the loop without
            // explicit removal.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the player has none; the label then reads 0:00 instead of
                // a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Gives every sentinel field its starting value. -1 marks the no-request and no-source states
     * that later code tests for.
     */
    public Audio460715() {
        allowRingtone = true;
        allowNotificationSound = true;
        allowAlarmSound = true;
        allowShare = true;
        showShareAction = true;
        displayRotation = -1;
        autoPlayTrack = -1;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        timeVisible = false;
        handler = new Handler();
        sourceId = -1;
        streamType = PlayerType.STREAM;
        serviceBound = false;
        serviceBindRequested = false;
        pendingSoundType = -1;
        pendingTrackIndex = -1;
        toast = null;
        // Makes the current time blink while playback is paused
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick shows or hides the label according to timeVisible and then flips it,
                // so successive ticks alternate. A null view means the controls are not inflated
                // yet, and the tick does nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    /**
     * With a menu item available, expands its action view as the progress indicator. Otherwise it
     * only sets progressActive, and onCreateOptionsMenu calls this method again once the item
     * exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clears progressActive even when no menu item exists, so a later onCreateOptionsMenu does not
     * restart a finished refresh.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    private void updateControls() {
        // Looked up again on each call because onStop sets seekBar to null. The later code, the
        // progress updater and the receiver all use this field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle mode: when the service is missing or plays another playlist, every control is
            // reset to zero and the placeholder title. The list is redrawn so rows bind against
            // the idle state.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The duration, position and title are only read once the service reports
                // prepared; before that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    int position = 0;
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when none is shown yet or it is
                    // the placeholder; playTrack clears titleView to force this. Otherwise a title
                    // set by a broadcast, such as an error message, is kept.
                    if (titleView == null || currentTitle == null ||
                        currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeString);
                    timeString = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(timeString);
                    // Starts the one-second progress loop; progressUpdater keeps itself going
                    // while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the old one on every call. A drag seeks the player
                // only when it plays this playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent, because the intent itself carries only the file name.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.action.SAVE", null,
                                       this, Audio460715_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                            "Audio460715_playlist.json");
        Audio460715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the label visible after stopping the blink. Without this it could stay hidden if the
     * blink stopped on an invisible tick.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. A non-empty title comes first, then artist, album and
     * year in parentheses, using only the parts that are present; remote items add the uri.
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999).
     */
    private String buildTrackText(AudioItem item) {
        String metaText = "";
        if (item != null) {
            String name = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // Without a title, the uri alone is used. If both are empty, the listening_to template
            // gets an empty argument.
            if (name != null && name.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String dataString = "";
                if (hasArtist || hasAlbum || hasYear) {
                    dataString = " (";
                    if (hasArtist) {
                        dataString = dataString + artist;
                        if (hasAlbum) {
                            dataString = dataString + ", " + album;
                        }

                        if (hasYear) {
                            dataString = dataString + ", " + year;
                        }
                    } else if (hasAlbum) {
                        dataString = dataString + album;
                        if (hasYear) {
                            dataString = dataString + ", " + year;
                        }
                    } else if (hasYear) {
                        dataString = dataString + year;
                    }

                    dataString = dataString + ")";
                }

                dataString = name + dataString;
                if (item.isRemote()) {
                    String streamTitle = dataString;
                    if (dataString.length() > 0) {
                        streamTitle = dataString + " ";
                    }

                    metaText = streamTitle + item.uri;
                } else {
                    metaText = dataString;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    metaText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, metaText);
    }

    /**
     * Entry point for the info-fetch callbacks. It clears the task fields at once, then does all
     * dialog work in a runnable on handler, so it can be called from any thread that can post to
     * it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        this.pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String title;
                    String data;
                    // Dismisses and discards the progress dialog 3 before the result dialog 2 is
                    // shown.
                    removeDialog(3);
                    // The check against TrackMetadata.empty() is by reference, so only that shared
                    // instance, or null, counts as no metadata. The second line of the dialog is
                    // then left blank.
                    if (info != null && info != TrackMetadata.empty()) {
                        String br = System.getProperty("line.separator");
                        // A known song title is appended below the item title after two line
                        // separators.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + br + br + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Builds the status, listener, peak, max and bitrate lines. Any non-zero
                        // status counts as online.
                        data = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                               br +
                               getString(R.string.metadata_current_listeners, info.currentListeners,
                                         info.uniqueListeners) +
                               br + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                               br + getString(R.string.metadata_max_listeners, info.maxListeners) +
                               br + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        data = "";
                    }

                    // Artist, album and year are cleared here, so onPrepareDialog hides those rows
                    // for fetched info. The scroll offset restarts at the top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = data;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the trackInfo fields just
                    // set into the dialog view.
                    showDialog(2);
                    String curHtml = item.uri;
                    isDifferentFromLastHtml(curHtml);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE gets the primary color and keeps the current drawable.
     * SEQUENTIAL and any other mode reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, refreshes the
     * icon, persists the mode, and optionally shows a toast. The menu paths pass null to skip the
     * toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is reshuffled only when its order differs from the local one. If
        // onServiceConnected made both fields the same object, the shuffle done just above is not
        // applied a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE with commit, which writes synchronously, so loadShuffleMode
        // sees it on the next call.
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView modeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeIcon != null) {
            switch (mode) {
                case OFF:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    modeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, refreshes the icon and persists
     * REPEAT_MODE. A null or empty toastMessage shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers back-press or outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this playlist; in every other case play
        // is shown. Exactly one of the two buttons is visible when both exist.
        boolean buttonsShowPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (buttonsShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (buttonsShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri and for one equal to lastBadHtml. onPrepareDialog then shows
     * empty metadata instead of starting a stream fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Updates the service's playlist to the new one, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is changed when there is no service or no new playlist. A service without a
        // playlist skips the index work and simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist before calling, so this compares the service's list with
                // the new one. When they differ and are not the same playlist, the service is left
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carries the playing track into the new list. The service's index is kept
                    // only while it still points at the service's current item; otherwise the item
                    // is looked up by equality, then by uri.
                    int saveIndex = servicePlaylist.getCurrentIndex();
                    if (saveIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(saveIndex), audioService.getCurrentItem())) {
                        // Example: the service index is 4, but its current item now sits at
                        // position 2 of the new list. indexOf returns 2 and becomes the new
                        // current index. If neither lookup finds it, -1 fails isValidIndex and the
                        // index is left as it was.
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            saveIndex = newPlaylist.indexOf(trackItem);
                            if (saveIndex == -1) {
                                saveIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            saveIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(saveIndex)) {
                        newPlaylist.setCurrentIndex(saveIndex);
                    }
                }

                // The new playlist takes over the service's current playback state before
                // replacing the service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void handleSetSoundRequest(int soundType, int trackIndex) {
        // Stored first, so the permission dialogs and onRequestPermissionsResult can complete the
        // request later.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // With storage access granted, the request runs now and the pending values are cleared. A
        // soundType outside 1 to 3 falls through the switch and is also cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request codes 1 to 3 follow the context menu groups
            switch (soundType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;

        } else {
            // If a rationale is due, the user confirms first. OK requests the permission with
            // pendingSoundType as request code; cancel or dismissal drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio460715.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingSoundType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingSoundType = -1;
                                                  pendingTrackIndex = -1;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingSoundType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                // The request code is the sound type, which onRequestPermissionsResult maps back
                // to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  soundType);
            }
        }
    }

    /**
     * Before asking, it stores the request; the confirm dialog then opens the system
     * write-settings screen for this package. Request code 50 brings the flow back through
     * onActivityResult, and declining clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingSoundType = -1;
                                          pendingTrackIndex = -1;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingSoundType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text the first time a message needs showing. After that
            // only its text changes, and it is shown again.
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
     * Looks up the label lazily and caches it; updates are skipped silently while the view is
     * absent.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A toolbarColor of -1 means none was given. The primary color then comes from the toolbar
     * theme's text color, or stays at its previous value if that theme attribute is missing.
     */
    private void applyThemeColors(int toolbarColor) {
        int attr = 0;
        if (toolbarColor == -1) {
            attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                                                                              attr));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // The secondary color defaults to the primary one and is derived from it only when the
        // toolbar theme attribute resolves.
        secondaryColor = primaryColor;
        attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        // Transport buttons, title and times get the primary tint, while shuffle and repeat get
        // the secondary. updateShuffleIcon and updateRepeatIcon later retint those two per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
        // telephony for ringtones. The first failure shows a long toast and nothing is sent.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs a phone radio; hasTelephony is false when the phone
                        // type is NONE.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type as extras.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then sends a play intent to the service for that index. If the
     * service is not bound yet, it binds with the same intent, and the connection callback
     * finishes the control update.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter recyclerAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
        // The item comes from the adapter by position, so the call does nothing while the adapter
        // is missing or has no such row.
        AudioItem item = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off because the explicit play intent below chooses the track.
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio460715.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the titleView == null test in updateControls true, so the
            // new track's title is fetched from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True only when both objects exist and the service holds this activity's playlist, as decided
     * by isSamePlaylist. Most UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * currentTitle is recorded even when the view cannot be found, so the title is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        currentTitle = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Before API 23 no runtime grant exists for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; callers here only pass the three types.
     */
    private String getSoundTypeName(int soundType) {
        int nameId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
        }

        if (nameId != 0) {
            return getString(nameId);
        } else {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean gsm = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            gsm = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return gsm;
    }

    /**
     * Only the MEDIA_MOUNTED state passes; storage mounted read-only gives a different state
     * string and returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. A named
     * shell playlist with the current modes is published, and the four array ids, file name and
     * save flag go in the intent. The result arrives later as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(), Audio460715_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460715/playlist_153";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        String string = getClass().getName();
        expander.ownerClassName = string;
        Playlist systemPlaylist = expander.build();
        // Published through the static holder before startService, because the intent carries only
        // ids and flags, not the playlist itself.
        Audio460715_PlaylistManager.setCurrentPlaylist(systemPlaylist);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460715_track_files);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460715_track_titles);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460715_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460715_track_types);
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460715_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // Shows the refresh indicator; PlaylistManagerReceiver stops it on EXPANDED or on an
        // ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist. It then
     * restores the saved scroll position and handles a pending auto-play once the service is
     * known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460715));
        } else {
            PlaylistAdapter recyclerAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the index that saveListPosition wrote in onPause or on
        // refresh.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Operator precedence makes this stopped, or paused on a different playlist; the
                // same rule is used in onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Returning early here leaves pendingPlaylistRefresh untouched when there is
                // nothing to play.
                return;
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this fixed-name preference file. The list position uses
     * getPreferences instead, which is keyed by the activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode substitutes SEQUENTIAL for a missing key. The playlist and service fallbacks
     * are therefore reached only if getAppPrefs returns null, and the last default is SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same fallback order as getShuffleMode, with RepeatMode.OFF as the default for a missing key.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            // valueOf throws if the stored text is not a constant name; this class only ever
            // writes mode.name().
            mode = RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            mode = ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the saved listIndex, defaulting to the first row. It does nothing until the
     * layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned for example when no row fits fully on screen, is saved as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track index are saved with the scroll index
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final void applyColors(int toolbarBackgroundColor,
                                              int toolbarColor) {
        // A background of -1 leaves the control bar unchanged. The foreground colors are always
        // reapplied through applyThemeColors.
        if (toolbarBackgroundColor != -1) {
            controlsBackground = toolbarBackgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackground);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The group id of each entry encodes the action and its item id holds the track index;
        // onContextItemSelected reads them back in that order. Invalid indices get no menu at all.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only for a real item; without one the header
                // falls back to a generic title.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Like setTrackAsSound, the ringtone entry also needs telephony, so devices without a
            // phone radio never see it.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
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

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        final String TAG_AUDIO_EVENT = getEventName();
        final String ACTIVITY_TITLE = getString(R.string.Audio460715_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460715_activity_title);
    }

    /**
     * The check is delegated to the shared static licenseChecker with the fixed key none.
     */
    @Override
    protected final boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class reloads, the banner is loaded again into contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 returns from the write-settings screen. If writing is now allowed,
            // the stored request continues with the storage-permission step; otherwise it is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        handleSetSoundRequest(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Broadcasts from the audio service are ignored entirely unless the service is playing this
     * activity's playlist, so a second playlist screen is left alone.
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
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold an exact PlaybackState name. Each state
                // resets the controls to match, and the list is then redrawn.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the title is taken from the service and the pause button
                    // already shows. Position and time restart at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The seek bar may be null after onStop, so it is looked up again. A real
                    // title is blanked, while the placeholder is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs the full updateControls, which also restarts the one-second
                    // progress loop.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused keeps the position and starts the time blink, which Preparing,
                    // Stopped and Playing all stop.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions come in the SEEK_POSITION extra, default 0, and update both the bar
                // and the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty title is replaced by the placeholder. A non-empty title that arrives
                // while the service is stopped and a real title is showing is blanked instead.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }

                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests. A loaded or
     * expanded playlist replaces the current one, and a failed load falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is true when the service holds none or holds the
                // one this screen showed.
                final boolean servicePlaying = audioService != null &&
                                               (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes from the preferences override whatever the loaded playlist stored.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio460715_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new playlist is pushed to the service, the list and icons are refreshed,
                    // and the result is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistState();
                    // The new playlist goes to the service only when it held none or held this
                    // screen's old one, so another screen's playback keeps its own playlist.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Resumes the blink if the service is paused on the new playlist, as
                    // onServiceConnected does.
                    updateControls();
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused &&
                        blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED, without a save request, because expandPlaylist
                // already asked the manager to save after expanding.
                final boolean servicePlaying = audioService != null &&
                                               (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio460715_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh indicator is stopped even if the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                       && "com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; a PLAYLIST_SAVED broadcast has no
                // effect. The STATUS extra must be an exact PlaylistStatus name for valueOf.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Brings the cache states of the playlist's items in line with the cache service and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a background thread and walks every playlist item that has a cache entry. Flags
         * are corrected against files on disk, and play states against the audio service. Returns
         * whether anything changed, so the list is redrawn at most once.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and the cache service; the result is then
            // false.
            if (playlist != null && cacheService != null) {
                boolean oneWeekCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, which the playing-state checks below compare against.
                    AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    int j = 0;
                    // The loop also stops on cancellation, which onStop requests.
                    while (j < playlistSize && !isCancelled()) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean playingThisItem = item.isSameAs(currentItem);
                            if (cacheService.hasCacheItem(itemUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only if caching is enabled and the
                                    // named file still exists. Example: with caching disabled,
                                    // every downloaded flag is cleared.
                                    if (!(oneWeekCache &&
                                          cacheService != null &&
                                          cacheItem.fileName != null &&
                                          cacheItem.fileName.length() > 0 &&
                                          new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state with the flag unset is reconciled both
                                    // ways: the flag is set when the file is present and caching
                                    // enabled, otherwise the state drops to NONE. Either path
                                    // counts as a change.
                                    if (oneWeekCache &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        cacheService.setItemDownloaded(itemUrl, true);
                                    } else {
                                        cacheService.setItemStatus(itemUrl,
                                                                   CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are queued again if
                                // downloadable and not a live stream. This step does not set
                                // changed.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!playingList || !playingThisItem)) {
                                    // A PLAYING or STREAMING state left on an item the service is
                                    // not playing becomes STOPPED.
                                    cacheService.setItemStatus(itemUrl,
                                                               CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it as it
                            // is.
                            if (playingList &&
                                playingThisItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState playState;
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }

                                    cacheService.setItemStatus(itemUrl, playState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(itemUrl,
                                                               CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        ++j;
                    }
                } else {
                    // Without the audio service, only the downloaded-flag checks run; play states
                    // are left as they are.
                    int playlistSize = playlist.size();
                    int j = 0;
                    while (j < playlistSize && !isCancelled()) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (cacheService.hasCacheItem(itemUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (!(oneWeekCache &&
                                          cacheService != null &&
                                          cacheItem.fileName != null &&
                                          cacheItem.fileName.length() > 0 &&
                                          new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheService.setItemDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (oneWeekCache &&
                                        cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        cacheService.setItemDownloaded(itemUrl, true);
                                    } else {
                                        cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }

                        ++j;
                    }
                }
            }

            // True if any cache entry was changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task skips the redraw, and so does a run that changed nothing.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio460715.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    final String TAG_AUDIO_EVENT = getEventName();
                    final String ACTIVITY_TITLE = getString(R.string.Audio460715_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio460715.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio460715.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise only the local cursor moves and the list is redrawn; nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio460715.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio460715.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set by onCreateItemContextMenu and the group id
        // selects the action. Handled groups return true, while an id of -1 or an unknown group
        // goes to the base class.
        int trackPosition = item.getItemId();
        if (trackPosition != -1) {
            switch (item.getGroupId()) {
                // Group 19 deletes the cached copy, directly through the bound cache service or
                // with a DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        Intent deleteIntent = null;
                        AudioItem trackItem = playlist.getItem(trackPosition);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                deleteIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCache(trackItem.uri);
                            }
                        }
                    }
                    break;
                // Group 18 zeroes the cached size of the track. If that track is current on this
                // playlist, playback also seeks back to the start. The list is redrawn only if
                // something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changedPosition = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackPosition), 0);
                            }
                            changedPosition = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackPosition), 0);
                            changedPosition = true;
                        }

                        if (changedPosition) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Group 17 stops playback, and group 16 below pauses it, only when the chosen
                // track is the current one on the service's playlist.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean stoppable = playThisList ? playlist.isCurrentIndex(trackPosition) : false;
                        if (playThisList && stoppable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio460715.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean pausable = playThisList ? playlist.isCurrentIndex(trackPosition) : false;
                        if (playThisList && pausable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio460715.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both simply play the chosen track.
                case 14:
                case 15: {
                    playTrack(trackPosition);
                    final String TAG_AUDIO_EVENT = getEventName();
                    final String ACTIVITY_TITLE = getString(R.string.Audio460715_activity_title);
                    break;
                }
                // Group 13 cancels a download, but only through a bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackPosition);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Group 12 queues a download for items that are downloadable and not live streams.
                // Without a bound cache service, it uses an intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        Intent queueIntent = null;
                        AudioItem trackItem = playlist.getItem(trackPosition);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                queueIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                                queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            } else {
                                cacheService.queueDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Group 11 downloads the track and then plays it. The play intent is wrapped in a
                // PendingIntent for the cache service to fire, with a nested PendingIntent that
                // reloads the playlist file first.
                case 11: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackPosition);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). Intents differing only in extras would otherwise
                            // map to the same PendingIntent and share one set of extras.
                            int id = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, Audio460715.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackPosition);
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", activePlaylist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio460715_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio460715_PlaylistManager.createLoadIntent(this, "Audio460715_playlist.json");
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(Audio460715.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(Audio460715.this, id, playIntent, 0);
                            // The pending intent goes to the bound cache service, or else travels
                            // inside a DOWNLOAD intent with AUTOPLAY true.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent queueIntent = new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(queueIntent);
                                }
                                final String TAG_AUDIO_EVENT = getEventName();
                                final String ACTIVITY_TITLE = getString(R.string.Audio460715_activity_title);
                            } else {
                                Toast.makeText(Audio460715.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts
                // the matching info fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackPosition);
                        if (trackItem != null) {
                            pendingTrackInfo = trackItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackPosition);
                            if (shareItem != null) {
                                // Share text comes from buildTrackText, with the listening_to
                                // template around the app name as fallback.
                                String share = buildTrackText(shareItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, AppTheme.getAppName(this, sourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                // Groups 3, 2 and 1 set the track as alarm, notification or ringtone. Permission
                // to write system settings is obtained first; handleSetSoundRequest then checks
                // storage permission.
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(3, trackPosition);
                        } else {
                            requestWriteSettingsPermission(3, trackPosition);
                        }
                    }

                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(2, trackPosition);
                        } else {
                            requestWriteSettingsPermission(2, trackPosition);
                        }
                    }

                    break;
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            handleSetSoundRequest(1, trackPosition);
                        } else {
                            requestWriteSettingsPermission(1, trackPosition);
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460715_activity_title);
        // The music_controls stub is inflated in place. setInflatedId(View.NO_ID) lets the
        // inflated view keep the id from its own layout, and a null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubResult = controlsStub.inflate();
            if (stubResult == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired to onClick; updatePlayPauseButtons later reuses the cached play
        // and pause buttons.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Fixed size lets the RecyclerView skip remeasuring itself when the adapter's contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppTheme.getThemeId(this);
        }

        boolean showingFromLastInstance = false;
        // After recreation, the track info dialog state, title and menu flags are restored. A
        // showing dialog or a pending fetch marks the previous instance as having shown track
        // info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingFromLastInstance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) {
                showingFromLastInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable playlist is requested from the saved file and
        // the rest continues in PlaylistManagerReceiver. Otherwise the playlist is built here
        // directly from the resource arrays.
        if (!Audio460715_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460715_track_types, R.array.Audio460715_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maxAge of 0 instead of 86400000 ms (24 hours) is requested when track info was
                // showing or being fetched.
                long maxAge = showingTrackInfo || showingFromLastInstance ? 0L : 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460715/playlist_153";
                Playlist.PlaylistExpander expander = builder
                                                     .addTracks(this,
                                                                    R.array.Audio460715_track_files,
                                                                    R.array.Audio460715_track_titles,
                                                                    R.array.Audio460715_track_descriptions,
                                                                    R.array.Audio460715_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                String string = getClass().getName();
                expander.ownerClassName = string;
                Playlist localPlaylist = expander.build();
                playlist = localPlaylist;
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, the menu flags are set on a fresh launch and the spinner
            // is shown if it is expanding. The manager's broadcast delivers the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460715_track_types, R.array.Audio460715_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460715_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are applied last, once the control views have been inflated and can be found.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. Its inflated view is kept in trackInfoDialogView for
            // onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo.
            case 2:
                trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoDialogView)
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
                return trackInfoDialog;
            // Dialog 3 is the indeterminate wait while info is fetched. Cancelling it stops the
            // task and removes the dialog, but only while a task is recorded.
            case 3:
                ProgressDialog progDiag = new ProgressDialog(this);
                progDiag.setMessage(getString(R.string.getting_track_info));
                progDiag.setIndeterminate(true);
                progDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                 @Override
                                                 public final void onCancel(DialogInterface dialog) {
                                                     if (infoTask != null) {
                                                         infoTask.cancel(true);
                                                         infoTask = null;
                                                         pendingTrackInfo = null;
                                                         removeDialog(3);
                                                     }
                                                 }
                                             });
                return progDiag;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned as an action with an icon; otherwise it is removed from
        // the menu.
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

        // The refresh item is captured for startRefreshProgress, and a progress request made
        // before the menu existed is replayed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                this.startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the references cleared so no fetch result reaches this
        // destroyed activity. The blink is stopped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfo = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows only a toast and performs no scrolling.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                final String TAG_AUDIO_EVENT = getEventName();
                final String ACTIVITY_TITLE = getString(R.string.Audio460715_activity_title);
                handled = true;
                break;
            // The three repeat entries take effect only once a playlist exists, and pass no toast
            // text.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String share = "";
                // With a prepared service, the share text is its now-playing text unless that is
                // the placeholder, plus the uri for remote items. Without one, the local current
                // item is described through buildTrackText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }

                        share = share + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        share = buildTrackText(trackItem);
                    }
                }

                // Falls back to the listening_to template around the app name when nothing else
                // gave text.
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppTheme.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio460715.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleView, artistText, albumText, yearText, shoutcastText, descriptionText;
        View artistHeading, artistLine, albumHeading, albumLine,
            yearHeading, yearLine, shoutcastHeading, shoutcastLine,
            descriptionHeading, descriptionLine;

        switch (id) {
            case 2:
                // Fills dialog 2 from the trackInfo fields. Each optional field shows its heading,
                // divider and text only when non-empty; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoDialogView != null) {
                    titleView = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null &&
                                          trackInfoTitle.length() > 0 ?
                                          trackInfoTitle :
                                          getString(R.string.track_has_no_title));
                    }

                    artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
                    albumLine = trackInfoDialogView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
                    yearLine = trackInfoDialogView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog lays out; an
                            // immediate scrollTo would act on an unmeasured view.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                                    @Override
                                                    public final void run() {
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
            // Each time dialog 3 is prepared, a fetch starts for the stored item. The task is
            // chosen by item kind: stream, asset or remote.
            case 3:
                if (pendingTrackInfo != null) {
                    final AudioItem infoItem = pendingTrackInfo;
                    if (infoItem.type.isLiveStream()) {
                        // Live streams are queried with StreamInfoTask unless their uri equals
                        // lastBadHtml. In that case empty metadata is shown at once.
                        if (isDifferentFromLastHtml(infoItem.uri)) {
                            pendingTrackInfo = infoItem;
                            AudioTrackListener trackInfoListener = new AudioTrackListener(this, infoItem);
                            StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfo = infoItem;
                        AudioInfoCallback infoCallback = new AudioInfoCallback(this, infoItem);
                        // Asset items are opened from the playlist folder, or from the default
                        // folder name when no playlist exists. Example: folder F with uri a.mp3
                        // opens F/a.mp3.
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            infoTask = assetTask;
                            try {
                                String itemName = infoItem.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460715/playlist_153";
                                if (folder != null && !"".equals(folder)) {
                                    itemName = folder + "/" + itemName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(itemName);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // ShowTrackInfoRunnable is posted instead of a task.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, infoItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio460715_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Checks the submenu entry matching the current shuffle and repeat modes every
                // time the menu is shown.
                int shuffleItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentItem = modeMenu.findItem(shuffleItemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                RepeatMode modeType = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (modeType) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem currentItem = modeMenu.findItem(modeId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 come from handleSetSoundRequest. A grant completes the stored
            // request; a denial simply ends it.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                                    RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared in every case, including codes passed on to the base
        // class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and SAVED reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460715_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back, including LastBad7Html and
        // StatusText.
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view, so the restored dialog reopens
        // where the user left it.
        if (showingTrackInfo && trackInfoDialogView != null) {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read fresh from PodcastPreferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start, and serviceBindRequested keeps a second onStart
        // from binding again. The cache binding shares the audio flags, so onStop unbinds both
        // together.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                "com.mivorio.dev717264.app887919.audio.action.START", null, Audio460715.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this
        // process arrive. Each is created only if onStop has released it.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Run before the service connects, this shows the idle controls; onServiceConnected calls
        // it again with real state.
        updateControls();
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460715.PlaylistManager.action.LOAD", null,
                                       this, Audio460715_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460715_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio460715_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds both connections and resets both flags, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updateControls and setTrackTitle look them up
        // again. Stopping the refresh indicator also clears progressActive.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
