/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it action intents
 * through startService. onStart binds the playback and cache services and registers three local
 * broadcast receivers; onStop unbinds and unregisters them, so audioService, cacheService and the
 * receiver fields can be null between these calls. The playlist is either built directly from
 * string-array resources or, when expandable, loaded, expanded and saved by a playlist manager
 * service that reports back through broadcasts handled by PlaylistManagerReceiver. Long-pressing a
 * row opens actions that set a ringtone after permission checks, share the track text, open a
 * track info dialog filled by background tasks, or manage cached downloads. Shuffle and repeat
 * modes are stored in shared preferences and copied onto both the activity's playlist and the
 * service's playlist.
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

public class Audio460783 extends com.mivorio.dev717264.app887919.MivorioActivity
        implements View.OnClickListener,
        com.mivorio.dev717264.app887919.PlaylistAdapter.ContextMenuListener, com.mivorio.dev717264.app887919.PlaylistAdapter.ItemClickListener {
    private static boolean enabledFlag = true;
    /**
     * One gate object shared by every instance of this activity; shouldShowAds asks it whether ads
     * are allowed, passing "none".
     */
    private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();
    /**
     * Background color last applied to the music controls bar by applyColors; it changes only when
     * the caller passes something other than -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, even if no title view exists. It is saved in instance
     * state and compared against R.string.no_track to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service taken from its binder. Context menu download actions fall back to plain
     * startService intents while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started each time the cache service connects. onStop cancels it
     * and sets this field to null.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. It is saved with instance state and
     * reapplied with post in onPrepareDialog so a recreated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo or the metadata listener and read by
     * onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), saved as a parcelable
     * across recreation, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup. It is kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned empty metadata. hasNewBadHtml compares
     * against it so the same stream is not looked up again. volatile makes writes from a task
     * callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built in onCreate. onStop uses it to decide about saving, and onRestart to decide
     * about reloading.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected plays track 0 once the service and playlist are
     * available. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null before the options menu exists, or when needRefreshAction
     * caused the item to be removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when stopRefreshSpinner runs before the menu exists, so onCreateOptionsMenu repeats the
     * call once refreshItem is found. It is saved with instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is true for manager-backed playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by that dialog's OK
     * and cancel listeners and saved with instance state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After onServiceConnected or syncPlaylistWithService it may be
     * the same object the service plays, so index changes are shared.
     */
    private Playlist playlist;
    private PlaylistLoader pendingPlaylistRequest;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it from AppTheme.getThemeId, and it is passed to
     * AppTheme.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row position kept across the
     * permission and write-settings round trips. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which only changes its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Color filters for the control icons. These defaults stay until applyThemeColors replaces
     * them. The secondary color marks inactive shuffle and repeat states.
     */
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;
    /**
     * serviceBound is set on connection. bindPending is set as soon as bindService is called,
     * which stops onStart from binding twice before the connection arrives, and lets onStop unbind
     * in either case.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches that decide which context menu entries and which share options menu item
     * appear. All of them start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blinker runnable. It is true while the current-time label is hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity. Task callbacks post dialog changes through it so they run on the
     * thread that built the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshList first sees both the service and the playlist uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. Both onStart and playTrack bind with it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service. get() can yield
            // null, so the blocks below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the controls at once from the service's state, before any playlist
            // reconciliation.
            updatePlaybackUi();
            // A service paused on this activity's playlist makes the current-time label blink.
            if ((audioService != null) && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, adopts the activity's list
                    // without starting playback.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The requested track plays only if the service is stopped, or paused on a
                    // different list, so a track already playing or paused here is not restarted.
                    // The request is used up either way.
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
            }
            // Icons are redrawn from the saved preferences, which take priority in getShuffleMode
            // and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the playback connection. cacheBound records that the
            // connection is live.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared cache file first, then merges in and deletes the
            // file named after this activity.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460783_cache.dat");
            // Reconciles cache entries with the playlist on a background thread now that the cache
            // service exists.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops any pending playlist request.
            pendingPlaylistRequest = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible, so a paused track shows
     * a blinking time. stopStatusBlink ends this and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                    blinkVisible = false;
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                    blinkVisible = true;
                }
            }
        }
    });
    /**
     * Polls the service once a second. The runnable reposts itself only while isPlaying is true,
     * so the loop ends by itself after a pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown. Passing it to setProgress is clamped by
                    // ProgressBar to the minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio460783.this.positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view. expandPlaylist calls this while expansion runs, and
     * startRefreshSpinner collapses the view again. Without a menu it sets refreshSpinning so
     * onCreateOptionsMenu can repeat the call.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh item's action view and clears refreshSpinning so a later menu creation
     * does not expand it again. It is called when expansion finishes or fails, and in onStop.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The seek bar is
     * looked up again on every call because onStop clears the field, and the method returns at
     * once if the layout has none.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Idle state when there is no service or the service plays another list: a disabled bar,
        // 0:00 times, the no-track title, no blinking, and rows redrawn so no row looks current.
        if (!(audioService != null && isCurrentPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopStatusBlink();

            // playlistView is set in onCreate, before any path that reaches this method.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Duration and position are read only when the service reports a prepared track. Otherwise
        // the bar just resets to 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced from the service only when there is no view yet, no status, or
            // the no-track placeholder, so an error or broadcast message shown in the title
            // survives a redraw.
            if ((trackTitle == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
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
            // Starts the once-a-second positionUpdater loop while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is installed again on each call. It seeks only for user drags, so the
        // updater's own setProgress calls never seek back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    // Seeking is sent to the service only while it plays this playlist, but the
                    // time label follows the drag either way.
                    if (isCurrentPlaylist()) {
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
        // The buttons show pause only when the service is playing and the playlist is current.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The intent carries only the file name. The playlist object itself goes through the static
     * setCurrentPlaylist, which is set before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.action.SAVE", null, this, Audio460783_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460783_playlist.json");
        Audio460783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blinker and forces the label visible, so a blink cycle never leaves the time
     * hidden. Nothing happens if the label has not been found.
     */
    private void stopStatusBlink()
    {
        if (blinker != null) {
            if (timeCurrent != null) {
                blinker.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share text for one track. It is the title plus a parenthesized list of the
     * non-empty album, artist and year, then a space and the uri for remote tracks. An untitled
     * track uses just its uri. For example, title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". The result is always wrapped in R.string.listening_to, with an
     * empty string for a null track.
     */
    private String getListeningText(AudioItem track)
    {
        String trackText = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                if (showAlbum || showArtist || showYear) {
                    trackText = title + " (";
                    if (showAlbum) {
                        trackText += album;
                        if (showArtist) {
                            trackText += ", " + artist;
                        }
                        if (showYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            trackText += artist;
                            if (showYear) {
                                trackText += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                }
                else {
                    trackText = title;
                }
                if (track.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.uri;
                }
            } else {
                String fileName = track.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    trackText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Asks the playlist manager to load the saved playlist file. onCreate passes 86400000 ms (24
     * hours) normally, or 0 when the track info dialog was open. onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.action.LOAD", null, this, Audio460783_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460783_playlist.json");
        loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Finishes a live-stream lookup. It clears the fetch state at once, then on the handler thread
     * closes the progress dialog, fills the track info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact instance counts as no data. In that case only the track title is
                    // shown.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = track.title;
                    }
                    else {
                        // A blank line separates the station title from the current song. For
                        // example, "Radio" and "Tune" become "Radio", newline, newline, "Tune".
                        String newline = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        int online = metadata.status;
                        // A non-zero status selects the online text. The listener counts and the
                        // bitrate are formatted into one newline-separated block for the shoutcast
                        // section.
                        int resId = (online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastInfo = getString(resId) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no artist, album or year, so those sections are emptied, which
                    // hides them in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the muted tint. SHUFFLE keeps the current drawable
     * with the main tint. Any other value falls back to the muted look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, redraws the icon,
     * stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String inMsg)
    {
        String msg = inMsg;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when there is no activity list or hasSameOrder
            // reports a different order. This avoids shuffling it a second time after the
            // activity's list was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getSavedShuffleMode. Renaming
                // a constant makes old stored values throw IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message means no toast. The options menu path passes null.
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the main tint, and OFF uses the muted one. ONE_TRACK swaps in
     * the repeat-one drawable. For ALL_TRACKS, the SRC_IN filter set after the switch replaces the
     * colorPrimary filter set inside it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity's list, then the icon and the REPEAT_MODE
     * preference. The preference is what getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String inMsg)
    {
        String msg = inMsg;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Both buttons go to okListener, so each caller's listener must switch on which and treat
     * anything but BUTTON_POSITIVE as a refusal. cancelListener handles back presses and touches
     * outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button appears only when playing on the current playlist, with play hidden, and
     * the reverse otherwise. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylist();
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
     * True when the uri is non-null and differs from the last stream that returned empty metadata.
     * With lastBadHtml null, any non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String url)
    {
        return ((url != null) && (!(url.equals(lastBadHtml))));
    }

    /**
     * The request code also serves as the permission request code, so onRequestPermissionsResult
     * can map 1, 2 and 3 back to ringtone, notification and alarm. If storage write permission is
     * already granted, it acts at once and clears the pending values.
     */
    private void requestRingtonePermission(int requestRingtone, int itemPos)
    {
        pendingRequestCode = requestRingtone;
        pendingTrackIndex = itemPos;

        boolean granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            switch (requestRingtone) {
                case 1:
                    setAsRingtone(itemPos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemPos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }

        // If a rationale is due, the system request is made only after the user confirms. Refusing
        // or cancelling clears the pending values.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pendingRequestCode stored at the start of this
                                    // method, since the listener runs later.
                                    ActivityCompat.requestPermissions(Audio460783.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestRingtone);
        }
    }

    /**
     * Ignores null or empty messages. The Toast is made once with empty text and reused after
     * that.
     */
    private void showToast(String message)
    {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * For devices that deny writing system settings. On confirmation it opens the system screen
     * for this package with request code 50. onActivityResult checks again and resumes through
     * requestRingtonePermission, using the pending values stored here.
     */
    private void requestWriteSettings(int requestRingtone, int itemPos)
    {
        pendingRequestCode = requestRingtone;
        pendingTrackIndex = itemPos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev717264.app887919");
                                permissionIntent.setData(uri);
                                startActivityForResult(permissionIntent, 50);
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
     * Always returns "audio_event".
     */
    private static String getEventPrefix() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTotalTimeText(String timeText)
    {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }

    /**
     * -1 means the tint comes from the toolbar theme's text color. If the theme has no
     * toolbar_theme attribute, tintColor keeps its previous value. The local Context named
     * accentColor hides the field of that name, which is not changed here.
     */
    private void applyThemeColors(int basePrimary) {
        if (basePrimary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context accentColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                basePrimary = ThemeUtils.getTextColor(accentColor);
                tintColor = basePrimary;
            }
        }
        else {
            tintColor = basePrimary;
        }
        // The secondary tint defaults to the main tint and is replaced by getSecondaryColor when a
        // toolbar theme exists.
        secondaryTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context accentColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryTintColor = ThemeUtils.getSecondaryColor(accentColor, tintColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, for the ringtone type only, that the device has telephony. Each
     * failure shows its own toast. On success it hands the item, its folder and the type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int itemPos, int ringtoneType)
    {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemPos) ? playlist.getItem(itemPos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(ringtoneType);
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeLabel = getRingtoneTypeLabel(ringtoneType);
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    /**
     * Makes pos current, hands the whole playlist to the service, and sends a play intent with the
     * index. Without a service it only moves the current index.
     */
    private void playTrack(int pos)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The track is read through the adapter. A missing adapter or item sends nothing.
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
                startService(serviceIntent);
                // Clearing the cached title view makes updatePlaybackUi take the title from the
                // service again.
                trackTitle = null;
                // An unbound service is bound again, and bindPending keeps onStart and onStop
                // consistent. A bound service gets an immediate redraw.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value.
     * setAsRingtone passes only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460783_activity_title);
    }

    /**
     * The saved preference wins. Since a missing key yields OFF, the fallback to the playlist,
     * then the service, then OFF is used only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * A named preferences file for the modes. It is separate from getPreferences, which is keyed
     * by the activity class and holds the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        } else {
            mode = null;
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String currentMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(currentMode);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * Scrolls to the top row stored by saveListPosition, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The main test for whether service state belongs to this screen. Most UI updates and the
     * service receiver check it first.
     */
    private boolean isCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no write-settings permission to grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a device
     * without a phone radio, which cannot use the ringtone action.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls bar unchanged. The foreground goes to
     * applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The answer comes from the shared static gate, with the key "none".
        return adChecker.isAllowed(this, "none");
    }

    @Override
    public final void reloadAds() {
        // Reloads the banner into contentAdLayout after the base class's own reload.
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent as intents to the service and do
     * nothing without a service. Previous and next go to the service only while it plays this
     * list, and otherwise just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play re-sends the activity's playlist so the service starts from this list's
                // current index, or from 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventPrefix();
                getString(R.string.Audio460783_activity_title);
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
            // a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
            }
            return;
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores saved dialog and menu state, then builds
     * or requests the playlist. The restore must come first because wasShowingTrackInfo decides
     * the load's max age.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460783_activity_title);
        // The controls layout lives in a ViewStub, so it is inflated before any button lookup
        // below. A failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout,
            // which the lookups below use.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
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
        // The layout must contain this RecyclerView. Later code calls playlistView without a null
        // check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppTheme.getThemeId(this);
        }

        // True when the info dialog was open or a lookup was in progress. Either case makes the
        // playlist load with a max age of 0.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo = wasShowingTrackInfo || (pendingTrackItem != null);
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent. A fresh launch
        // still works out whether the list is expandable, and a running expansion shows the
        // refresh progress, deferred if the menu does not exist yet.
        boolean isExpanding = Audio460783_PlaylistManager.isLoadingOrExpanding(this);
        if (isExpanding)
        {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460783_track_types, R.array.Audio460783_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460783_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460783_track_types, R.array.Audio460783_track_files);
            // A list that is not expandable is built straight from the track arrays with the
            // current modes and this class as owner, then shown through refreshList.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460783/playlist_204";
                expander = expander.addTracks(this, R.array.Audio460783_track_files, R.array.Audio460783_track_titles,
                        R.array.Audio460783_track_descriptions, R.array.Audio460783_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
            else {
                needRefreshAction = true;
                // A manager-backed list is loaded with a 24-hour max age, or 0 when the info
                // dialog was involved.
                loadPlaylist(!(showingTrackInfo || wasShowingTrackInfo) ? 86400000L : 0L);
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ad);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the control tint come from the toolbar theme. This runs after the views exist.
        applyThemeColors(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the top row and playback position so restoreListPosition can scroll back later.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves dialog, title and menu flags under the keys onCreate reads. The scroll offset is
     * written only while the dialog shows and its ScrollView can be found, so otherwise onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves a manager-backed list unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            boolean isWorking = Audio460783_PlaylistManager.isSavingOrExpanding(this);
            if (!isWorking) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound together, matching the paired binds in onStart.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Receivers are unregistered and set to null so the next onStart registers fresh ones.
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
        // Views are dropped so they are looked up again after a restart. The refresh progress is
        // collapsed.
        trackTitle = null;
        seekBar = null;
        startRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata lookup so its callback does not show dialogs for a destroyed
        // activity. It also drops the service reference and stops blinking.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, m);
        // Share is kept as an action button with an icon when enabled, and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = m.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            m.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-backed lists. A progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = m.findItem(R.id.refresh);
            if (refreshSpinning) {
                stopRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            m.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, m);
    }

    /**
     * Runs before each menu display and ticks the shuffle and repeat submenu entries that match
     * the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (shuffleItem != null) ? shuffleItem.getSubMenu() : null;
        if (subMenu != null) {
            int shuffleModeId = R.id.shuffle_mode_on;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleModeId = R.id.shuffle_mode_off;
            }
            MenuItem mode = subMenu.findItem(shuffleModeId);
            if (mode != null) {
                mode.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        subMenu = (repeatItem != null) ? repeatItem.getSubMenu() : null;
        if (subMenu != null) {
            int repeatModeId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                case OFF:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
            }
            MenuItem mode = subMenu.findItem(repeatModeId);
            if (mode != null) {
                mode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * saveScroll records whether the item was handled here. Shuffle items set it to false, so the
     * base class also sees them. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg;
        boolean saveScroll = true;
        boolean matches = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                saveScroll = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                saveScroll = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    matches = true;
                } else {
                    matches = false;
                }
                saveScroll = matches;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    matches = true;
                } else {
                    matches = false;
                }
                saveScroll = matches;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    matches = true;
                } else {
                    matches = false;
                }
                saveScroll = matches;
                break;
            case R.id.refresh:
                // Stores the list position before the manager replaces the playlist.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio460783_activity_title);
                break;
            case R.id.share:
                msg = "";
                // With a prepared service, the share text is its now-playing text unless that is
                // the placeholder, plus the uri of a remote item. Otherwise it comes from the
                // playlist's current item, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0)) {
                        if (!trackText.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, trackText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        msg = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                saveScroll = false;
        }
        return saveScroll || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. The
     * playlist built here carries only the name, source, modes and owner, since no tracks are
     * added, and travels through the static setter. The track arrays go as resource ids in extras.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460783_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460783/playlist_204";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460783_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460783_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460783_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460783_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460783_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460783_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        stopRefreshSpinner();
    }

    /**
     * Reads the player type, binds both services once, registers the three receivers if they are
     * missing, and redraws the controls.
     */
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first connection is still on its way.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Service broadcasts for state, now-playing text, position, track change and errors go to
        // AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Load, not-loaded, save, expand and error broadcasts from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * For manager-backed lists, refreshes ads and picks up the manager's last result: an expanded
     * list is expanded again, and a saved one is loaded with a 24-hour max age. Any other status
     * does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460783_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup. As managed dialogs, they are
     * built once and prepared on every showDialog. removeDialog(3) discards the progress dialog so
     * the next showDialog(3) builds it and starts a lookup again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // The title falls back to a placeholder. Each section below shows its heading,
                // divider line and text only when its string is non-empty, and hides all three
                // otherwise.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View lineView = null;
                View label = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied with post so it runs after layout. It
                        // is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // A live stream is looked up only if its uri differs from the last empty result. A
                // repeat of that uri shows the dialog at once with no network request.
                if (track.type.isLiveStream()) {
                    boolean checkLast = hasNewBadHtml(track.uri);
                    if (checkLast) {
                        pendingTrackItem = track;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                // An empty result records the uri so the next request skips the
                                // lookup, and still shows the dialog with the title alone. A real
                                // result clears the record.
                                if (info == TrackMetadata.empty()) {
                                    lastBadHtml = track.uri;
                                    showTrackInfo(track, TrackMetadata.empty());
                                    return;
                                }
                                lastBadHtml = null;
                                showTrackInfo(track, info);
                            }
                        });
                        trackInfoTask = task;
                        String[] urls = new String[]{track.uri};
                        task.execute(urls);
                    }
                    else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    // For stored tracks, an empty result just closes the progress dialog without
                    // showing info. A real result fills artist, album and year on the handler
                    // thread and opens dialog 2.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackMetadata metadata) {
                            if (metadata == TrackMetadata.empty()) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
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
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by path relative to the assets folder: the playlist
                    // folder, or a fixed default without a playlist, then "/" and the track uri.
                    // For example, folder "music" and uri "intro.mp3" give "music/intro.mp3". An
                    // empty folder leaves the uri as is.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fullPath = track.uri;
                            String folder = playlist != null ? playlist.folder : "Audio460783/playlist_204";
                            if ((folder != null) && !("".equals(folder))) {
                                fullPath = folder + "/" + fullPath;
                            }
                            AssetFileDescriptor[] args = new AssetFileDescriptor[]{getAssets().openFd(fullPath)};
                            task.execute(args);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
                        // Other tracks are looked up by their uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        String[] args = new String[]{track.uri};
                        task.execute(args);
                    }
                }
            }
            else {
                // With nothing to look up, the progress dialog is just closed.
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
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id is the row position. onContextItemSelected reads both back. The ringtone entry
     * also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareContextEnabled) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position. -1 marks an item not added by this list, which
        // goes to the base class.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 first make sure the app may write system settings, then check storage
            // permission, passing the group as the request code.
            case 1:
                if (ringtoneEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet) {
                        requestRingtonePermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet) {
                        requestRingtonePermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    boolean canSet = canWriteSettings();
                    if (canSet) {
                        requestRingtonePermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null) {
                        // The chosen item is stored before showDialog(3), because onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrackItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (shareContextEnabled) {
                    String msg = "";
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            // getListeningText always returns the formatted text, so the app-name
                            // fallback applies only if that string comes out empty.
                            msg = getListeningText(track);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppTheme.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                // Downloads a cacheable, non-live track and then plays it. The play intent carries
                // the index, the playlist id, the manager preference name, the title, and a
                // PendingIntent that reloads the playlist file, all wrapped in a PendingIntent for
                // the cache service to fire.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // intents that differ only in extras are not merged into one by the
                        // system.
                        int uniqueId = IdGenerator.next();
                        Playlist test = playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (test != null) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", test.playlistId);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460783_PlaylistManager.getPreferencesName());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460783_PlaylistManager.createLoadIntent(this, "Audio460783_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent list = PendingIntent.getService(this, uniqueId, intent, 0);
                        if (list != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the same autoplay PendingIntent is started.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, list);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", list);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio460783_activity_title);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            case 12:
                // Queues a download without playing. The cache service is called directly when
                // bound, and through an intent otherwise.
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(pos);
                    if ((queueItem != null) && queueItem.isDownloadable() && !queueItem.type.isLiveStream())
                    {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", queueItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(queueItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancels a download only through a bound cache service.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(pos);
                getEventPrefix();
                getString(R.string.Audio460783_activity_title);
                break;
            case 16:
                // Pause (16) and stop (17) apply only when the row is the current track of the
                // list the service plays.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Rewinds the current track to 0 and resets the cached size for the row. For other
            // rows only the size is reset. Rows are redrawn when anything changed.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean update = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(pos), 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(pos), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCache(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventPrefix();
        getString(R.string.Audio460783_activity_title);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission. An empty grantResults array, as after an
     * interrupted request, does nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed and a request was
     * pending, the flow moves on to the storage permission check. Otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                boolean canSet = canWriteSettings();
                if (canSet) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR results of SetRingtoneService. Both branches leave the
     * UI unchanged.
     */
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

    // Hands the newly loaded playlist to the audio service, keeping the current track if the service plays the same list.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service has no playlist, the new list is simply handed over. If the service plays
        // a list that matches neither the old nor the new one, the method returns and the service
        // is left untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track in the new list. The index is taken from
                    // the service list while it still points at the service's current item,
                    // otherwise the item is searched by identity, then by uri. It is applied only
                    // if valid in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list's rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's static
     * playlist with the stored modes. NOT_LOADED falls back to expanding, and an ERROR with
     * ERROR_EXPANDING collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because it compares against the old
                // list. It is also true when the service has no playlist at all.
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460783_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back to the file, then gives it to the service if the
                    // service was on the old list or had none.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // A service paused on the new list makes the time label blink, as in
                    // onServiceConnected.
                    if ((audioService != null) && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460783_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save follows here, since the expand request asked the manager to save
                    // after expanding. The refresh progress is collapsed afterwards.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                startRefreshSpinner();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do on saved
            }
            else if ("com.mivorio.dev717264.app887919.Audio460783.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus stateValue = PlaylistStatus.valueOf(statusStr);
                    switch (stateValue) {
                        case ERROR_EXPANDING:
                            startRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, and afterwards rebinds the existing one to playlist. It
     * then restores the scroll position and uses up any pending auto-play.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460783));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // A requested track plays only if the service is stopped, or paused on a different
                // list. The request is cleared either way. With nothing pending, the method
                // returns early.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isMatching = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isMatching)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (autoPlayPending) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isMatching = playlist.isSamePlaylist(servicePlaylist);
                        if (audioService.isStopped() || (audioService.isPaused() && !isMatching)) {
                            playTrack(0);
                        }
                    }
                    else {
                        return;
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the top row, the playlist's player state name and its current index in the activity's
     * own preferences. restoreListPosition reads only the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and 0 is stored then.
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == RecyclerView.NO_POSITION) {
                topVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleIndex);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls. Every broadcast is ignored while the service
     * plays a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, otherwise valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Playing redraws everything, which also restarts the position loop, and stops
                    // blinking. Paused starts blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time. It blanks the title unless it already shows
                    // the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button right
                    // away, before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Real text that arrives while the service is
                // stopped and a title other than the placeholder is shown becomes blank instead.
                // For example, after a stop that left "Song" in the title, a text broadcast clears
                // it rather than showing the track again.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState pbState = audioService.getState();
                        boolean notPlaying = (pbState == AudioService.PlaybackState.Stopped);
                        if (notPlaying && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                // Service errors are shown in the title area, where updatePlaybackUi leaves them
                // until the placeholder or a new title replaces them.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with the service's playback. It runs
     * in the background and returns whether any entry changed so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                // With cache checking disabled, files are never checked, so every entry flagged as
                // downloaded is marked not downloaded and every DOWNLOADED state is reset to NONE.
                boolean checkCache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean matchingServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With the service on another list, the comparison item is AudioItem.empty(),
                    // so no row counts as the service's track.
                    AudioItem serviceTrack = matchingServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceTrack = item.isSameAs(serviceTrack);
                            if (cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry flagged downloaded whose file is missing loses the
                                // flag. An unflagged entry in state DOWNLOADED gets the flag if
                                // the file exists, and is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    boolean found = false;
                                    if (checkCache) {
                                        File file = (cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                ? new File(cacheService.getItemPath(cacheItem.fileName)) : null;
                                        found = (file != null) && (file.exists());
                                    }
                                    if (!found) {
                                        cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean onDisk = false;
                                        if (checkCache) {
                                            File file = (cacheService != null)
                                                    && (cacheItem.fileName != null)
                                                    && (cacheItem.fileName.length() > 0)
                                                    ? new File(cacheService.getItemPath(cacheItem.fileName)) : null;
                                            onDisk = (file != null) && (file.exists());
                                        }
                                        if (onDisk) {
                                            cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, entries left QUEUED are queued again if
                                // they are downloadable and not live streams.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!matchingServicePlaylist || !isServiceTrack) {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service. This runs even when the track has no cache entry.
                            if (matchingServicePlaylist && isServiceTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Entries that are already
                    // consistent are skipped with continue, and any other entry counts as a
                    // change.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean found = false;
                                    if (checkCache) {
                                        File file = (cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                ? new File(cacheService.getItemPath(cacheItem.fileName)) : null;
                                        found = (file != null) && (file.exists());
                                    }
                                    if (found) {
                                        continue;
                                    }
                                    cacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean onDisk = false;
                                    if (checkCache) {
                                        File file = (cacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                ? new File(cacheService.getItemPath(cacheItem.fileName)) : null;
                                        onDisk = (file != null) && (file.exists());
                                    }
                                    if (onDisk) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed, and onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // Rows are redrawn only for a task that was not cancelled and found changes.
            if (!isCancelled()) {
                if (changed) {
                    if (playlistView != null) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
