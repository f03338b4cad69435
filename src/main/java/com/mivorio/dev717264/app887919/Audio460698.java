/*
 * Shows a fixed audio playlist with transport, seek, shuffle and repeat controls, and offers
 * per-track ringtone, share, info and cache-download actions. Playback runs in a bound
 * AudioService and caching in a bound AudioCacheService; onStart binds both and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters. The playlist is either built at
 * once from resource arrays or requested from a playlist manager service, whose loaded or expanded
 * list arrives by broadcast and through a static getter. Most UI updates happen only while the
 * service holds the same playlist, and shuffle and repeat modes are persisted in shared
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

public class Audio460698 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean active = true;
    /**
     * Static, so every instance of this activity consults the same gate; shouldShowAds asks it,
     * with the key "none", whether the banner may appear.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private TextView currentTimeView;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts, and the
     * shuffle and repeat icons while their mode is on. applyThemeColors replaces this starting
     * value with the passed color or the toolbar theme's text color, and keeps it only when
     * neither is available.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their inactive state. applyThemeColors first copies
     * accentColor into it and then, when a toolbar theme exists, replaces it with that theme's
     * secondary color derived from accentColor.
     */
    private int indicatorColor = -536870913;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    /**
     * Remembers that a refresh animation was asked for while refreshMenuItem was still null, for
     * example while onCreate runs before the options menu exists; onCreateOptionsMenu replays the
     * request once the item is found. It survives recreation through the saved instance state.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action at all. It is set only when the
     * playlist is expandable, because only such a playlist can be rebuilt by expandPlaylist.
     */
    private boolean refreshPending;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These two flags together keep onStart from binding the services a second time while a bind
     * is in flight, and tell onStop whether there is anything to unbind. playTrack also sets
     * serviceBindRequested when it has to bind on its own.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    private boolean autoPlayPending;
    /**
     * The four sound and share flags decide which entries onCreateItemContextMenu adds and are
     * checked again in onContextItemSelected before acting; shareMenuEnabled decides whether the
     * toolbar share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track info dialog state. showTrackInfo fills these strings, onPrepareDialog copies them into
     * the dialog view, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can show the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set while the progress dialog is up and cleared when
     * the result arrives. It is saved as a parcelable, and onCreate counts a saved item as a
     * restart, which makes the playlist load ask for max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch for the track info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewBadHtml: a live stream whose URL equals this value gets an empty
     * info dialog instead of a network fetch. Declared volatile, so a read on any thread sees the
     * latest write; it is saved and restored under its own bundle key.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so its posted runnables run
     * there; showTrackInfo and onPrepareDialog use it to move dialog work out of the current call.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private TextView trackTitleView;
    private String statusText;
    private AudioService playbackService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new shuffle or repeat message replaces the
     * text of the visible toast instead of queueing another one.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    private int controlsColor;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    // Toggles the current time display while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag is applied and then flipped, so ticks alternate: starting from false,
                // the first tick hides the time, the second shows it, the third hides it again.
                // The null check covers ticks that arrive before setCurrentTime has looked the
                // view up.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while playing. Each run reschedules itself only when the
     * service still reports playing, so the chain ends on its own after a pause or stop and
     * updatePlayerUi starts it again. A position of -1 means the service has none to report, and
     * the label falls back to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int seekPosition = playbackService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private int autoPlayTrack = -1;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service rather than the service itself, so the
            // result can be null; the uses below check playbackService before touching it.
            playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            updatePlayerUi();
            // Blink state is taken from the service's current state at connect time, matching what
            // AudioServiceReceiver does when it later receives a Paused state.
            if (playbackService != null && Audio460698.this.isServicePlayingPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused) {
                // Start the timer to blink the current time
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // If the playlist this activity is bound to does not match the playlist
            // the service is currently bound to, bind the current playlist to the service.
            if (playlist != null && playbackService != null) {
                Playlist servicePlaylist = playbackService.getPlaylist();
                // Three cases: if the service holds no tracks, it is given this activity's
                // playlist without autoplay; if it already holds the same playlist, the activity
                // adopts the service's instance and the adapter switches to it, so both show one
                // current index and state; if it holds a different playlist, nothing is handed
                // over and whatever it is playing keeps going.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay(false);
                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Consumes the track index passed in the launching intent. It plays only when the
                // service is stopped, or paused on another playlist, so an already running track
                // is not interrupted; either way the request is cleared so it fires once. Example:
                // AutoPlayTrack 3 with the service stopped starts track 3 and resets autoPlayTrack
                // to -1. refreshTrackList runs the same check, so autoplay happens whichever of
                // playlist and service arrives last.
                if (autoPlayTrack >= 0) {
                    if (playbackService.isStopped() || (playbackService.isPaused() && !playlist.isSamePlaylist(playbackService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed once the service is known because getPlaylistMode and
            // getRepeatMode can fall back to the service's modes when preferences are unavailable.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; playbackService itself keeps its value and is cleared
            // in onDestroy.
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is selected first, and the activity's older per-activity cache
            // file is then merged into it and deleted, so the sync task started afterwards works
            // on the combined entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460698_cache.dat");
            // The task reads playlist, cacheService and playbackService through this reference;
            // onStop cancels it and drops the reference held here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460698.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * If the menu item exists, the refresh action view is expanded now and the pending flag
     * cleared; otherwise the flag is set so onCreateOptionsMenu can start it once the menu is
     * built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clearing the flag as well as collapsing the view keeps a later onCreateOptionsMenu from
     * restarting an animation for a refresh that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the player controls from the service's state. The seek bar is looked up again on
     * each call because onStop drops it. When the service holds this activity's playlist, the bar
     * is enabled and, once the player is prepared, given the duration as maximum, the current
     * position and a running progress chain; otherwise every control is reset to its idle state.
     * Called after binding, after playTrack, from onStart, on Playing broadcasts and after a
     * playlist load.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playbackService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playbackService.isPrepared()) {
                    seekBar.setMax(playbackService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // current title is the no-track text, so a title already set by a broadcast,
                    // such as an error message, is kept. playTrack and onStop clear trackTitleView
                    // to force this refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = playbackService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int seekPosition = playbackService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playbackService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        // Starts the one-second progress chain; progressUpdater keeps it going
                        // only while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist;
                // setProgress calls from the progress chain arrive with fromUser false and are
                // ignored here. The time label follows the drag even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playbackService != null) {
                            if (isServicePlayingPlaylist()) {
                                playbackService.seekTo(progress);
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
                setPlayingState(playbackService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Redraws the rows so none of them reflects a service that has moved to another
                // playlist or is gone.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Theme index from AppTheme, filled in onCreate; it selects which app name the share text
     * falls back to.
     */
    int sourceIndex = -1;

    /**
     * The playlist is published through the manager's static slot before the SAVE intent starts
     * the service, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.action.SAVE", null, this, Audio460698_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460698_playlist.json");
        Audio460698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and forces the time visible, so a blink stopped on a hiding tick does
     * not leave the label hidden.
     */
    private void resetBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the share text for one item. Non-empty artist, album and year go in parentheses in
     * that order, separated by commas. Example: title Song, no artist, album Best, year 1999 gives
     * Song (Best, 1999); title alone gives Song. Remote items get their URI appended after a
     * space, an item without a title is shown by its URI, and a null item gives empty item text.
     * The result is always wrapped in the listening_to string resource.
     */
    private String buildListeningText(AudioItem currentItem) {
        String itemText = "";
        if (currentItem != null) {
            String track = currentItem.title;
            if (track != null && track.length() > 0) {
                // Build the list of track fields that have data
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String nowListeningData = track;
                if (hasArtist || hasAlbum || hasYear) {
                    nowListeningData += " (";
                    if (hasArtist) {
                        nowListeningData += artist;
                        if (hasAlbum) {
                            nowListeningData += ", " + album;
                        }
                        if (hasYear) {
                            nowListeningData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowListeningData += album;
                        if (hasYear) {
                            nowListeningData += ", " + year;
                        }
                    } else if (hasYear) {
                        nowListeningData += year;
                    }
                    nowListeningData += ")";
                }
                itemText = nowListeningData;

                if (currentItem.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += currentItem.uri;
                }
            } else {
                if (currentItem.uri != null && currentItem.uri.length() > 0) {
                    itemText = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with a maximum age. onCreate
     * passes 0 when it is recreating after showing or fetching track info and 86,400,000 ms, one
     * day, otherwise; onRestart passes the one-day value. PlaylistManagerReceiver handles the
     * loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMilli) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.action.LOAD", null, this, Audio460698_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460698_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(intent);
    }

    /**
     * Called by an info task's listener with the fetched metadata. The task references are cleared
     * at once and the dialog work is posted to the UI-thread handler: the progress dialog is
     * removed, the info strings are rebuilt with artist, album and year blanked, and showDialog(2)
     * then lets onPrepareDialog copy the strings into the info view.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Just in case the progress dialog wasn't auto-cancelled, make sure we remove it
                    removeDialog(3);
                    String metadataText;
                    // empty() is compared by identity, so only real metadata objects build the
                    // status block; the empty value used for failures and skipped streams leaves
                    // it blank, and onPrepareDialog then hides that section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line; example: item Radio One and song Tune give Radio One, two line
                        // separators, then Tune.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line reads online for any non-zero status and offline for
                        // zero, followed by listener counts, peak, maximum and bitrate, each on
                        // its own line.
                        metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }
                    trackInfoShoutcast = metadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent color and keeps the current drawable; every
     * other mode resets the shuffle icon and uses the inactive indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorLabel = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (indicatorLabel != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorLabel.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorLabel.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorLabel.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, refreshes
     * the icon, persists the mode and shows the optional message. Saving it in preferences is what
     * makes the change stick, because getPlaylistMode reads the preference rather than either
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = playbackService != null ? playbackService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled unless hasSameOrder reports that it already matches
            // the freshly shuffled activity list, as when both fields refer to one adopted
            // instance; with no activity playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The shuffle mode is stored as a preference so it is restored when the playlist is reloaded.
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                // Stored by enum name; loadPlaylistMode turns it back with valueOf, so renaming a
                // constant breaks values already stored.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorLabel = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorLabel != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorLabel.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorLabel.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorLabel.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorLabel.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorLabel.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the mode goes to the service itself rather than to its playlist, then
     * to the activity's playlist, the icon and the preference that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playbackService != null) {
            playbackService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // The repeat mode is stored as a preference so it is restored when the playlist is reloaded.
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener receives both OK and Cancel and tells them apart by the which argument; the
     * cancel listener handles back presses and outside touches, which do not reach the button
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Shows pause while the service is playing this activity's playlist and play otherwise, so a
     * service busy with another playlist leaves the play button visible. The buttons are looked up
     * lazily and kept.
     */
    private void setPlayingState(boolean isPlaying) {
        boolean showPlay = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, which routes
     * a live stream to the empty info dialog.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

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
     * The sound request survives the rationale dialog, the system permission prompt and the
     * write-settings screen through these two fields; each path resets them to -1 when it
     * finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * typeCode 1, 2 and 3 select ringtone, notification sound and alarm, and double as the
     * permission request code so onRequestPermissionsResult can map the answer back. Without the
     * storage permission it shows a rationale first when the platform asks for one, otherwise
     * requests directly, and returns so the callback finishes the job. With the permission it
     * calls setAsSound at once and clears the pending values.
     */
    private void setRingtoneWithPermission(int typeCode, int trackIndex) {
        pendingRequestCode = typeCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460698.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
            }
            // The permission request callback performs the operation
            return;
        }
        // Permission has been granted
        switch (typeCode) {
            case 1: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writing system settings needs no runtime grant before Android 6.0, so older versions pass
     * without checking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Opens the system screen where the user allows this package to modify settings, with request
     * code 50; onActivityResult checks the grant again and retries the stored request. Declining
     * or cancelling the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int typeCode, int trackIndex) {
        pendingRequestCode = typeCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the typeCode values from setRingtoneWithPermission, and the track
     * index comes from the pending field. An empty grantResults array counts as a denial. The
     * pending values are cleared afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A color of -1 means none was given: the accent then comes from the toolbar theme's text
     * color, or stays unchanged when there is no toolbar_theme. The indicator color starts as the
     * accent and becomes the toolbar theme's secondary color when that theme exists. Transport
     * buttons, title and time texts get the accent; the shuffle and repeat icons get the inactive
     * color until updateShuffleIndicator or updateRepeatIndicator tints them for their mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // No color given, fall back on the toolbar theme's accent color
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }

        indicatorColor = accentColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageButton = (ImageView)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
     * is treated as phoneless, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has a phone; the first failed
     * check shows a long toast. When all pass, the item, the playlist folder and the
     * RingtoneManager type are sent to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the position current, then reads the item from the adapter, so the index is the
     * displayed row. The service gets this playlist and a play intent for that index with
     * startPosition 0 and autoplay off. trackTitleView is dropped so updatePlayerUi reloads the
     * title from the service. When the service is not bound yet it is bound and the connection
     * callback updates the UI; nothing is sent when the item or the service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;

        if (item != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            // Always start at 0
            playbackService.startPosition = 0;
            playbackService.setAutoPlay(false);

            Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * statusText mirrors the shown title; it is saved across recreation and compared with the
     * no-track text elsewhere to decide whether a title may be replaced.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Name used in error toasts; any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lower-cases the activity type, giving audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. A bare playlist carrying name,
     * source, modes and owner class is published first, and the EXPAND intent names the resource
     * arrays for files, titles, descriptions and types plus the JSON file to save to afterwards.
     * The refresh animation starts here and stops when PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. Used by the refresh action, onRestart and
     * PLAYLIST_NOT_LOADED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460698_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460698/playlist_136";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio460698_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460698_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460698_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460698_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460698_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460698_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and swapping
     * its playlist afterwards, then restores the saved scroll position. It repeats the connection
     * callback's autoplay check, so a pending autoplay runs whether the service or the playlist
     * becomes available last. Returning early when recyclerView is null leaves any autoplay
     * request pending.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460698));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && playbackService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaylistCurrent = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && !isPlaylistCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds a playlist,
        // Playlist.prepare runs and, unless that playlist matches the activity's one, a different
        // list makes the method return without handing anything over, while the same list gets the
        // service's current track located in the new list. The new list then takes the service's
        // player state and is given to the service with startPosition 0. A service without a
        // playlist gets the new list directly.
        if (playbackService != null && newPlaylist != null) {
            Playlist servicePlaylist = playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item there is the service's current
                    // item; otherwise the current item is searched in the new list by equality and
                    // then by URI. Example: service index 4 holds another track and the current
                    // track is found at 2 in the new list, so 2 becomes current; when neither
                    // lookup finds it, or the service has no current item, the index stays -1 and
                    // the new list's current index is left alone.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), playbackService.getCurrentItem())) {
                        AudioItem currentTrack = playbackService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = playbackService.getState();
            }
            // Always start at 0
            playbackService.setPlaylist(newPlaylist);
            playbackService.startPosition = 0;
        }
    }

    /**
     * An override of -1 leaves the controls background untouched; any other value paints it and is
     * kept in controlsColor. The accent color always goes to applyThemeColors, where -1 means take
     * it from the theme.
     */
    @Override
    protected void applyColors(int overrideColor, int accentColor) {
        if (overrideColor != -1) {
            controlsColor = overrideColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Each entry encodes the action as its group id and the row position as its item id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. A row without an item still gets the sound and share entries under a generic title,
     * and the ringtone entry is hidden on devices without a phone. Invalid positions produce an
     * empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        // Play button click
        if (position < 0) {
            return;
        }

        playTrack(position);

        String keyPrefix = getEventKey();
        String title = getString(R.string.Audio460698_activity_title);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460698_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
     * the grant is now present and a request is pending, setRingtoneWithPermission runs again and
     * continues with the storage permission; otherwise the pending values are cleared. super runs
     * for every request code, including 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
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
     * Dispatches the control buttons by view id. Play, with a bound service, hands this playlist
     * to the service and plays its current index, or index 0 without a playlist; pause and stop
     * only send the service action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playbackService != null) {
                    playbackService.setPlaylist(playlist);
                    // Always start at 0
                    playbackService.startPosition = 0;

                    Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String keyPrefix = getEventKey();
                    String title = getString(R.string.Audio460698_activity_title);
                }
            } else if (id == R.id.pause) {
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are service actions;
                // otherwise only the activity playlist's cursor moves and the list redraws, and
                // without a playlist a long toast reports it.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio460698.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio460698.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other mode goes back to SEQUENTIAL, each
                // with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through no repeat, single track repeat, and playlist repeat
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
    }

    /**
     * Item ids carry the row position set in onCreateItemContextMenu, so an id of -1 goes to super
     * unread. Group ids pick the action; the sound groups check the write-settings grant before
     * the storage permission. Unknown groups go to super and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: {
                    Intent intent = null;
                    if (shareContextEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String listenText = buildListeningText(audioItem);
                                if (listenText.length() == 0) {
                                    listenText = getString(R.string.listening_to, AppTheme.getAppName(this, sourceIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listenText);
                            } else {
                                Toast.makeText(Audio460698.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio460698.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // The item is stored before showDialog(3) because onPrepareDialog reads
                // trackInfoItem to start the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Display track info dialog
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the long-clicked row.
                case 14:
                case 15:
                    // Start playing with the long clicked track
                    playTrack(itemId);

                    String keyPrefix = getEventKey();
                    String title = getString(R.string.Audio460698_activity_title);
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so a long click on another row does nothing.
                case 16:
                    if (playbackService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlaying) {
                            // Always start at 0
                            playbackService.startPosition = 0;
                            playbackService.setAutoPlay(false);
                            Intent intent1 = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                            startService(intent1);
                        }
                    }
                    break;
                case 17:
                    if (playbackService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlaying) {
                            // Always start at 0
                            playbackService.startPosition = 0;
                            playbackService.setAutoPlay(false);
                            Intent intent1 = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                            startService(intent1);
                        }
                    }
                    break;
                // A playing row is sought back to 0 and, when the cache service is bound, its
                // cached size is reset to 0; other rows are reset only with a bound cache service.
                // The list redraws whenever either branch ran.
                case 18:
                    if (playbackService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean playlistChanged = false;
                        if (isPlaying) {
                            // Always start at 0
                            playbackService.startPosition = 0;
                            playbackService.setAutoPlay(false);

                            playbackService.seekTo(0);

                            // Delete the cached file
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            playlistChanged = true;
                        } else if (cacheService != null) {
                            // Delete the cached file
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads a file track and plays it when done. The PLAY intent for AudioService
                // carries the index, playlist id, manager prefix and title, plus a PendingIntent
                // for loading the saved playlist so the service can reload the list first. Each
                // PendingIntent uses a new request code from IdGenerator, because PendingIntents
                // differing only in extras are otherwise matched as one and keep the older extras.
                case 11: {
                    // Queue up an autoplay download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();

                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;

                            // The autoplay intent is the play service action that will be called when the download finishes
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            // Pass the playlist manager we want to use
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460698_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                            }
                            // Pass the load playlist intent so a playlist can be loaded before playing
                            Intent loadIntent = Audio460698_PlaylistManager.createLoadIntent(this, "Audio460698_playlist.json");
                            // The load intent gets its own PendingIntent with another fresh
                            // request code and travels inside the play intent as an extra.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent intent2 = PendingIntent.getService(this, requestCode, intent, 0);
                            if (intent2 != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with autoplay on carries the PendingIntent to the cache
                                // service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, intent2);
                                } else {
                                    // We don't have a cache service instance, make a direct service call.
                                    Intent intent1 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    intent1.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", intent2);
                                    startService(intent1);
                                }

                                String keyPrefix2 = getEventKey();
                                String title2 = getString(R.string.Audio460698_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues without autoplay; live streams and items that are not downloadable are
                // skipped.
                case 12: {
                    // Queue up a download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                // We don't have a cache service instance, make a direct service call.
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; unlike queueing and deleting, there is
                // no intent fallback here.
                case 13:
                    // Cancel any active downloads for the selected track
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service when possible and through a
                // DELETE intent otherwise.
                case 19: {
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            Intent intent;
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                // We don't have a cache service instance, make a direct service call.
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, restores dialog and refresh state, reads the autoplay request and then
     * either asks the playlist manager for the playlist or builds it from resources. Binding the
     * services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460698_activity_title);

        // The music controls are inflated into the stub at runtime
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) makes the inflated controls keep the id from their own layout
        // instead of taking the stub's id.
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        // All control buttons route their clicks to onClick on this activity.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the source index.
        if (sourceIndex == -1) {
            sourceIndex = AppTheme.getThemeId(this);
        }

        boolean isRestarting = false;
        // isRestarting becomes true when the info dialog was showing or a fetch was under way; it
        // makes the playlist load below ask for max age 0.
        if (savedInstanceState != null) {
            isRestarting = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isRestarting;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isRestarting |= trackInfoItem != null;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so only autoPlayTrack can carry an autoplay request in from the
        // intent.
        autoPlayPending = false;
        // Load the playlist unless the playlist manager already has one loaded.
        if (!Audio460698_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded asynchronously and keeps the refresh action; a
            // fixed one is built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460698_track_types, R.array.Audio460698_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                boolean skipLoadCache = showingTrackInfo || isRestarting;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(skipLoadCache ? 0 : (24 * 60 * 60 * 1000L));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460698/playlist_136";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio460698_track_files, R.array.Audio460698_track_titles, R.array.Audio460698_track_descriptions, R.array.Audio460698_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy its result arrives by broadcast; only a fresh start
            // recomputes expandability, since a recreated activity restored it from the bundle.
            // The animation restarts when the busy work is an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460698_track_types, R.array.Audio460698_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio460698_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 lets applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown during a fetch. Both OK and
     * cancel on the info dialog clear showingTrackInfo, so a dismissed dialog is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a fetch is running, cancelling stops it and removes the dialog, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The refresh action exists only when refreshPending is set; otherwise the item is removed and
     * refreshMenuItem cleared so the animation methods skip it. A refresh requested before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blink timer before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        playbackService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first so the rebuilt list can be restored to it. Share
     * prefers the service's now-playing text when it is prepared, adding the URI of a remote
     * current item, falls back to the playlist's current item, and finally to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh playlist
                saveScrollPosition();
                expandPlaylist();
                handled = true;

                String keyPrefix = getEventKey();
                String title = getString(R.string.Audio460698_activity_title);
                break;
            case R.id.share:
                String listenText = "";
                if (playbackService != null && playbackService.isPrepared()) {
                    String nowPlaying = playbackService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listenText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playbackService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listenText.length() > 0) {
                            listenText += " ";
                        }
                        listenText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listenText = buildListeningText(playlist.getCurrentItem());
                }
                if (listenText.length() == 0) {
                    listenText = getString(R.string.listening_to, AppTheme.getAppName(this, sourceIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, listenText);

                startActivity(intent);
                handled = true;
                break;
            // Menu shuffle and repeat changes show no toast; the shuffle cases leave handled
            // false, so super also receives them, and repeat changes need a playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (playbackService != null) {
                    Intent intent1 = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position each time the activity loses the foreground;
     * restoreScrollPosition reads it back on the next list refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Id 2 copies the saved info strings into the view; each section's heading, divider and text
     * are shown only for a non-empty value and hidden otherwise. Id 3 starts the fetch that ends
     * in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView;
                    View lineView;
                    TextView textView;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description has been
                                // laid out and the restored offset fits the content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Without an item the progress dialog is removed through a posted runnable, after
                // preparation returns, rather than inside it.
                final AudioItem item = trackInfoItem;
                if (item == null) {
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
                // Live streams are fetched only when isNewBadHtml allows it and otherwise show the
                // empty info at once. Assets are opened from the playlist folder, and any other
                // item is fetched remotely by URI.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackPath = item.uri;
                            // The folder falls back to the fixed playlist name when there is no
                            // playlist; example: folder Audio460698/playlist_136 and uri a.mp3
                            // open Audio460698/playlist_136/a.mp3, while an empty folder leaves
                            // the uri unchanged.
                            String trackFolder = playlist != null ? playlist.folder : "Audio460698/playlist_136";
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                trackPath = trackFolder + "/" + trackPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException io) {
                            // A missing asset still produces a dialog: the empty metadata is shown
                            // from a posted runnable after the progress dialog is removed.
                            io.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Just in case the progress dialog wasn't auto-cancelled, make sure we remove it
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; for repeat, OFF and
     * any unmatched mode mark the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem rootItem = menu.findItem(R.id.shuffle_mode);
        if (rootItem != null) {
            SubMenu subMenu = rootItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        rootItem = menu.findItem(R.id.repeat_mode);
        if (rootItem != null) {
            SubMenu subMenu = rootItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the background refreshes an expandable playlist according to the manager's
     * stored status: EXPANDED rebuilds it from resources, SAVED reloads the JSON with a one-day
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460698_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * The scroll offset is read from the live info view only while the dialog is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Both services are bound under one guard, and onStop unbinds both together. The three
     * receivers listen on the local broadcast manager, so only broadcasts sent through it within
     * the app reach them. updatePlayerUi then redraws the controls from whatever service reference
     * is still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for playback updates
        if (audioServiceReceiver == null) {
            IntentFilter stateChangeIntentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            stateChangeIntentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangeIntentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            stateChangeIntentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            stateChangeIntentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            stateChangeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, stateChangeIntentFilter);
            }
        }

        // Start listening to update ringtone messages
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds, unregisters and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio460698_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound under the same guard because onStart binds them together.
        if (serviceConnected || serviceBindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes updatePlayerUi and setTrackTitle look them up again
        // after the next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Ignores every broadcast unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only update when the playlist has focus
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls react before playback starts.
                    case Preparing:
                        if (playbackService != null) {
                            String nowPlaying = playbackService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        setPlayingState(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayingState(true);
                        resetBlink();
                        break;
                    // Paused keeps the time and starts the blink; Playing, Preparing and Stopped
                    // end it through resetBlink.
                    case Paused:
                        setPlayingState(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    // Stopped clears the title to empty text unless it already shows the no-track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingState(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // Do nothing
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track text; a text arriving while the service is
                // stopped and a title is shown is blanked, matching the Stopped handling.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Swaps in playlists that the manager loaded or expanded, asks for an expansion on
     * PLAYLIST_NOT_LOADED, and stops the refresh animation when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Rebind the service to the new playlist only if it was bound to the current one
                boolean playlistMatches = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));

                // Save the repeat and shuffle modes before we free the current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // After the swap the service is synced before refreshTrackList runs its autoplay
                // check, the indicators follow the kept modes and the loaded list is saved again.
                // playlistMatches was computed against the old list, so a service that held it, or
                // nothing, is moved to the new one.
                Playlist newPlaylist = Audio460698_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistMatches) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (playbackService != null && isServicePlayingPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        // Start the timer to blink the current time
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create a playlist
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Rebind the service to the new playlist only if it was bound to the current one
                boolean playlistMatches = playbackService != null && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSamePlaylist(playlist));

                // Save the repeat and shuffle modes before we free the current playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio460698_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The expanded list is not saved here; the EXPAND request already asked the
                    // manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatches) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, to stop the refresh animation; valueOf
                // throws for an unknown status name.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback state. It reads
     * the activity's fields from the background thread, and its result only decides whether the
     * list redraws.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio460698 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean mCacheEnabled = CacheSettings.isCacheEnabled();
                boolean mPrefetch = CacheSettings.isAutoDownloadEnabled();
                if (activity.playbackService != null) {
                    // isCurrent tells whether the service is on this playlist; when it is not, the
                    // current item is AudioItem.empty(), and every use of isCurrentItem is paired
                    // with isCurrent.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.playbackService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrent) {
                        currentItem = activity.playbackService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // Update both the cached file references and the download states.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                // Update items whose cached files are missing
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when caching is off, the file name
                                // is empty or the file is gone. A DOWNLOADED state without the
                                // flag becomes NONE in the same cases and sets the flag otherwise.
                                // Example: flag true and file deleted from disk, so the flag
                                // becomes false and changed is true.
                                if (cacheItem.downloaded) {
                                    boolean notCached = !mCacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (notCached) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean notCached = !mCacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (notCached) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With prefetch on, queued downloadable file tracks are queued
                                // again; stale PLAYING or STREAMING states on a row that is no
                                // longer the service's current track become STOPPED.
                                if (mPrefetch && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Schedule a download
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    // Clean up the state of items that are no longer playing
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (isCurrent && isCurrentItem) {
                                if (activity.playbackService.isPlaying()) {
                                    if (activity.playbackService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.playbackService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service, only the cached file references are updated.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                // Update items whose cached files are missing
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean notCached = !mCacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (notCached) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean notCached = !mCacheEnabled || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (notCached) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(uri, true);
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

        /**
         * Cancelled runs and runs with no change leave the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's player
     * state and current index, in this activity's private preferences; restoreScrollPosition reads
     * back only the row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example in an empty list, 0 is stored.
            if (positionIndex == RecyclerView.NO_POSITION) {
                positionIndex = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", positionIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int positionIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionIndex);
            }
        }
    }

    /**
     * Central gate for UI updates: true only when both the service and a playlist exist and
     * isSamePlaylist matches them.
     */
    private boolean isServicePlayingPlaylist() {
        return playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev717264.app887919.AudioActivity",
                MODE_PRIVATE );
    }

    /**
     * Returns SEQUENTIAL when nothing is stored, and null only when no preferences object is
     * returned; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences p = getAudioPreferences();
        return p != null ? Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences p = getAudioPreferences();
        return p != null ? Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when loadPlaylistMode returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (playbackService != null) {
                    shuffleMode = playbackService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same chain as getPlaylistMode: the stored preference first, then the playlist, the service
     * and finally OFF, the later ones only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (playbackService != null) {
                    repeatMode = playbackService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
}
