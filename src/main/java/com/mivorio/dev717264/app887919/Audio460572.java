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
 * The activity registers itself as the click listener for the control buttons and is passed to
 * PlaylistAdapter as both its item-click and context-menu listener, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio460572 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * -1 means no theme has been chosen yet; onCreate then fills it from AppTheme.getThemeId, and
     * the share actions pass it to AppTheme.getAppName to build their fallback text.
     */
    int colorTheme = -1;

    /**
     * Set by applyColors only when it receives a controls color other than -1, and then used as
     * the background of the music_controls layout.
     */
    private int musicControlsColor;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdGate sAdGate = new MivorioActivity.AdGate();

    /**
     * Together with pendingPermItem this carries the request type (1 ringtone, 2 notification, 3
     * alarm) across the asynchronous rationale dialog, the system settings screen and the
     * permission result; -1 means nothing is pending, and the dialog, result and settings handlers
     * put both back to -1 once the chain ends or is declined.
     */
    private int pendingPermRequest = -1;
    private int pendingPermItem = -1;

    /**
     * Assigned in onCreate before any other method runs; several methods call
     * recyclerView.getAdapter() without a null check and depend on that.
     */
    protected RecyclerView recyclerView;
    /**
     * Created when the cache service connects and cancelled in onStop, so its background pass over
     * the playlist does not outlive the started state.
     */
    private CachePlaylistTask cacheTask;

    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistLoader playlistTask;
    /**
     * A single Toast is reused so that a new message replaces the text of the one already showing
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * shuffleColor is the primary tint for the transport buttons, times, title and an active
     * indicator, and repeatColor the secondary tint for an inactive indicator; applyThemeColor
     * recomputes both from the theme, so these starting values only last until onCreate calls it.
     */
    private int shuffleColor = -536870913;
    private int repeatColor = -536870913;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; it is written to the saved
     * state so onCreate can rebuild that dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The options-menu refresh item whose action view is expanded as a progress indicator; null
     * until the menu is built, and kept null when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; when true the playlist
     * goes through the manager service (load, save, expand), otherwise onCreate builds it in place
     * and nothing is saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * serviceBinding goes true as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart binds only when both are false and onStop unbinds when either is
     * true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Taken from the ServiceBinder when the audio connection is made and cleared in onDestroy;
     * every use in this class checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * These five flags gate which context-menu entries are added and whether the selected action
     * runs, and whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set true when the non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * A playlist index taken from the launching intent's "AutoPlayTrack" extra; it is played once
     * both the service connection and the playlist exist, then reset to -1, which means no
     * request.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready; onCreate clears
     * it, and the service connection and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available; it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean blinkVisible = false;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, and the null checks in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;

    /**
     * Created on the thread that constructs the activity, so posting to it moves dialog work from
     * task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * While playback is paused, BlinkTimer keeps running this runnable to alternate the
     * current-time label between visible and invisible, giving a blinking clock; stopBlinking
     * halts it and leaves the label visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int rotation = -1;
    /**
     * The last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a now-playing title may overwrite what is shown.
     */
    private String statusText;
    /**
     * These views are looked up lazily by their setters; trackTitleView is reset to null in
     * playTrack and onStop so the next lookup is fresh and updateControls takes the service's
     * now-playing text again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * The content view of the track-info dialog, created in onCreateDialog, filled in
     * onPrepareDialog and read in onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * The texts shown in the track-info dialog; a null or empty value hides that section's
     * heading, divider and text, and all of them survive recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
     * start the task, cleared by showTrackInfo or by cancelling, and saved as a parcelable so a
     * fetch resumes after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup came back empty; isNewBadHtml reports
     * false for it so that stream is not queried again and the dialog opens at once. Volatile so
     * that a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Receives the AudioService binding started in onStart or playTrack and reconciles the
     * service's playlist with the activity's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            // The binder is cast to ServiceBinder, so this connection can only be used with
            // services that return that binder type.
            Audio460572.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio460572.this.serviceBound = true;
            // Refresh the controls straight away so the seek bar, times and buttons match the
            // service before any state broadcast arrives.
            Audio460572.this.updateControls();
            final AudioService audioService = Audio460572.this.audioService;
            // The blinking clock is otherwise started only by a Paused state broadcast, so a
            // service that was already paused on this playlist when the binding was made has to
            // start it here.
            if (audioService != null
                && Audio460572.this.isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio460572.this.blinkHandler != null) {
                        Audio460572.this.blinkHandler.start();
                    }
                }
            }

            // When the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's object so both share one current index and order; a
            // null or empty service list is replaced by the activity's list; a different non-empty
            // list is left alone.
            if (Audio460572.this.playlist != null
                && Audio460572.this.audioService != null) {
                AudioService audioService1 = Audio460572.this.audioService;
                Playlist serviceList = audioService1.getPlaylist();
                // An empty service playlist counts the same as none and falls through to the else
                // branch, which hands over the activity's list.
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio460572.this.playlist.isSamePlaylist(serviceList)) {
                        Audio460572.this.playlist = serviceList;
                        // Reset the start position and turn off auto-play so that adopting or
                        // handing over a list does not start playback by itself.
                        audioService1.startPosition = 0;
                        audioService1.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio460572.this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService1.setPlaylist(Audio460572.this.playlist);
                    audioService1.startPosition = 0;
                    audioService1.setAutoPlay(false);
                }

                // A requested track is played only when the service is stopped, or paused on
                // another list, so nothing the user is already listening to gets interrupted; the
                // request is dropped either way. Example: autoPlayTrack 2 with the service paused
                // on this same list does not play, and autoPlayTrack becomes -1.
                if (Audio460572.this.autoPlayTrack >= 0) {
                    if (audioService1.isStopped() || (audioService1.isPaused()
                            && !Audio460572.this.playlist.isSamePlaylist(audioService1.getPlaylist()))) {
                        Audio460572.this.playTrack(Audio460572.this.autoPlayTrack);
                    }
                    Audio460572.this.autoPlayTrack = -1;
                    Audio460572.this.autoPlayPending = false;
                } else if (Audio460572.this.autoPlayPending) {
                    Audio460572.this.playTrack(0);
                    Audio460572.this.autoPlayPending = false;
                }
            }
            // getShuffleMode and getRepeatMode prefer the stored preferences, so the indicators
            // show the user's saved choice rather than the service's.
            Audio460572.this.updateShuffleIcon(Audio460572.this.getShuffleMode());
            Audio460572.this.updateRepeatIcon(Audio460572.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which onDestroy
            // later drops.
            Audio460572.this.serviceBound = false;
        }

    };

    /**
     * Receives the AudioCacheService binding made in onStart alongside the audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            Audio460572.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio460572.this.cacheBound = true;
            // switchCache runs before mergeAndDelete, so the merge happens with the cache named
            // here already selected.
            Audio460572.this.audioCacheService.switchCache("audio_cache.dat");
            Audio460572.this.audioCacheService.mergeAndDelete("Audio460572_cache.dat");
            // The task reads its owner through the activity field, so that field is set before
            // execute; doInBackground needs both the playlist and the bound cache service.
            Audio460572.this.cacheTask = new CachePlaylistTask();
            Audio460572.this.cacheTask.activity = Audio460572.this;
            Audio460572.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clears the bound flag; audioCacheService keeps its reference, so later null checks
            // on it do not detect the disconnect.
            Audio460572.this.cacheBound = false;
            Audio460572.this.playlistTask = null;
        }

    };

    /**
     * Polls the service position once a second while playing: it updates the seek bar and current
     * time, then reposts itself only if the service still reports playing, so pausing or stopping
     * ends the loop on its own; updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio460572.this.audioService == null) {
                return;
            }

            // onStop nulls seekBar, so after that the body is skipped, nothing is reposted and the
            // loop ends on its next tick.
            if (Audio460572.this.seekBar != null) {
                int pos = Audio460572.this.audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the label then shows
                // "0:00".
                if (pos != -1) {
                    Audio460572.this.seekBar.setProgress(pos);
                    Audio460572.this.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    Audio460572.this.seekBar.setProgress(pos);
                    Audio460572.this.setCurrentTime("0:00");
                }
                // Continue the progress update task as long as we're actually playing.
                if (Audio460572.this.audioService.isPlaying()) {
                    Audio460572.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view as a progress indicator; when the menu is not built
     * yet, startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady as well keeps a later menu rebuild from restarting an
     * animation that has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the control bar with the service; the seek bar is looked up again each time because
     * onStop nulls it, and nothing is done when the layout has none.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev717264.app887919.R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With no service or a service busy with another playlist, the bar is reset to an idle
        // state and the rows are redrawn so that none of them shows playback.
        if (this.audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.mivorio.dev717264.app887919.R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Here the service is playing this playlist; progress and times are only read once the
            // player is prepared, otherwise the bar just goes to zero.
            seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                seekBar.setMax(this.audioService.getDuration());
                // The now-playing text replaces the title only when no title view is cached, no
                // status text exists, or the placeholder is showing, so an error or status text
                // set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev717264.app887919.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = this.audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and is shown as "0:00"; setMax above takes the
                // same units that getCurrentPosition returns, so progress and duration line up.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Make sure we're getting updated progress information.
                if (this.audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call; it reacts only to user drags and seeks only
            // while the service is still on this playlist, but it updates the time label for any
            // drag while the service exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(final SeekBar seekBar,
                                              final int progress, final boolean fromUser) {
                    if (!fromUser) return;
                    if (Audio460572.this.audioService != null) {
                        if (Audio460572.this.isPlayingThisPlaylist()) {
                            Audio460572.this.audioService.seekTo(progress);
                        }
                        Audio460572.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }

            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, and the intent
     * carries only the SAVE action and the file name, so the setter must run before startService.
     */
    private void savePlaylist() {
        // Save playlist
        Intent managerIntent = new Intent("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.SAVE");
        managerIntent.setClass(this, Audio460572_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460572_playlist.json");
        Audio460572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Stops the blink timer and makes the time label visible, so it is not left hidden in the
     * middle of a blink.
     */
    private void stopBlinking() {
        if (blinkHandler != null
                && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text "title (album, artist, year)", leaving out blank parts, and appends
     * the URI for remote items. Example: title "Song", album empty, artist "Band", year "1999"
     * gives "Song (Band, 1999)". Without a title only the URI is used, and a null item gives empty
     * text; the result is wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String desc2 = item.album;
                String desc3 = item.artist;
                String desc4 = item.year;
                boolean hasDesc2 = desc2 != null && desc2.length() > 0;
                boolean hasDesc3 = desc3 != null && desc3.length() > 0;
                boolean hasDesc4 = desc4 != null && desc4.length() > 0;
                // The brackets are added only when at least one of album, artist or year is
                // non-empty, and the comma chains make sure the first part present is not preceded
                // by a separator.
                if (hasDesc2 || hasDesc3 || hasDesc4) {
                    title += " (";
                    if (hasDesc2) {
                        title += desc2;
                        if (hasDesc3) {
                            title += ", " + desc3;
                        }
                        if (hasDesc4) {
                            title += ", " + desc4;
                        }
                    } else if (hasDesc3) {
                        title += desc3;
                        if (hasDesc4) {
                            title += ", " + desc4;
                        }
                    } else if (hasDesc4) {
                        title += desc4;
                    }
                    title += ")";
                }
                // Remote items get their URI after a space so the recipient can open the stream or
                // file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // A titleless item with a null or empty URI leaves the text empty.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The listening_to string wraps whatever text was built, including the empty one.
        return getString(com.mivorio.dev717264.app887919.R.string.listening_to, text);
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age it will
     * accept; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one makes the receiver expand a fresh list.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load playlist
        Intent managerIntent = new Intent("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.LOAD");
        managerIntent.setClass(this, Audio460572_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460572_playlist.json");
        // Callers pass either 0 or 86400000, the number of milliseconds in one day.
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(managerIntent);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Show the track info (and shoutcast info if a stream) for the selected
     * audio item.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata trackInfo) {
        // The fetch has finished, so the task and pending item are cleared before the result is
        // shown; a later onSaveInstanceState then stores no pending fetch.
        trackInfoTask = null;
        pendingItem = null;

        if (handler == null) { return; }
        // Posting through the handler moves the dialog work onto the handler's thread, whichever
        // thread the task's listener called from.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Audio460572.this.removeDialog(3);
                String shoutcast = "";

                // Identity comparison, so only the exact object returned by TrackMetadata.empty()
                // counts as no metadata; a null result also takes the else branch and shows only
                // the item title.
                if (trackInfo != null
                        && trackInfo != TrackMetadata.empty()) {
                    final String LINE_FEED = System.getProperty("line.separator");
                    // A stream's current song title is added under the item title, separated by a
                    // blank line.
                    if (trackInfo.getSongTitle().length() > 0) {
                        Audio460572.this.trackInfoTitle = item.title + LINE_FEED
                                + LINE_FEED + trackInfo.getSongTitle();
                    } else {
                        Audio460572.this.trackInfoTitle = item.title;
                    }
                    // A non-zero status selects the online wording; the listener, peak, maximum
                    // and bitrate figures follow, one per line. Example: currentListeners 5 and
                    // uniqueListeners 3 both fill the metadata_current_listeners string.
                    int status = (trackInfo.status != 0) ? com.mivorio.dev717264.app887919.R.string.metadata_status_online
                            : com.mivorio.dev717264.app887919.R.string.metadata_status_offline;
                    shoutcast = Audio460572.this.getString(status)
                            + LINE_FEED
                            + Audio460572.this.getString(
                            com.mivorio.dev717264.app887919.R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + LINE_FEED
                            + Audio460572.this.getString(
                            com.mivorio.dev717264.app887919.R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)
                            + LINE_FEED
                            + Audio460572.this.getString(
                            com.mivorio.dev717264.app887919.R.string.metadata_max_listeners,
                            trackInfo.maxListeners)
                            + LINE_FEED
                            + Audio460572.this.getString(
                            com.mivorio.dev717264.app887919.R.string.metadata_bitrate,
                            trackInfo.bitrate);
                } else {
                    Audio460572.this.trackInfoTitle = item.title;
                }

                Audio460572.this.trackInfoShoutcast = shoutcast;

                // Artist, album and year are blanked so onPrepareDialog hides those sections; only
                // title, stream details and description are shown for a fetched item.
                Audio460572.this.trackInfoArtist = "";
                Audio460572.this.trackInfoAlbum = "";
                Audio460572.this.trackInfoYear = "";
                Audio460572.this.trackInfoDescription = item.description;
                Audio460572.this.trackInfoScrollY = 0;
                Audio460572.this.showingTrackInfo = true;
                Audio460572.this.showDialog(2);
                Audio460572.this.isNewBadHtml(item.uri);
            }

        });
    }

    /**
     * Tints the shuffle indicator with the primary color when shuffling and the secondary color
     * when sequential; an unexpected mode is treated like sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;

        switch (shuffleMode) {
            case SEQUENTIAL: {
                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_shuffle_black_24dp));
                color = repeatColor;
                break;
            }
            case SHUFFLE:
                color = shuffleColor;
                break;
            default: {
                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_shuffle_black_24dp));
                color = repeatColor;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, which can be different
     * objects, then updates the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                final String message) {

        // Shuffling the activity's list reorders it immediately; changing back to sequential only
        // records the mode here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; inside this block this.playlist is the activity's list and
        // playlist is the service's.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The second shuffle is skipped when hasSameOrder reports the two lists already agree, as
        // when both fields refer to the one object shuffled just above.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist == null)
                        || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        // The mode is stored under "PLAYLIST_MODE" as the enum name, which loadShuffleMode parses
        // back with valueOf; commit writes synchronously before the toast.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null
                && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint for each mode: the plain repeat icon tinted secondary for
     * OFF, the repeat-one icon tinted primary for ONE_TRACK, and the plain repeat icon tinted
     * primary for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_repeat);
        if (button == null) {
            return;
        }
        int color;

        switch (repeatMode) {
            case OFF: {
                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_black_24dp));
                color = repeatColor;
                break;
            }
            case ONE_TRACK: {
                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_one_black_24dp));
                color = shuffleColor;
                break;
            }
            case ALL_TRACKS: {
                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev717264.app887919.R.attr.colorPrimary));
                color = shuffleColor;
                break;
            }
            default: {
                button.setImageDrawable(getResources().getDrawable(com.mivorio.dev717264.app887919.R.drawable.ic_repeat_black_24dp));
                color = repeatColor;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the repeat mode to the service first and then to the activity's list, then updates
     * the indicator, stores the mode under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null
                && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, so the listener tells them apart by the button value;
     * dismissing by back or touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons; pause is visible only when playback is
     * running and the service's list is this activity's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service playing another activity's list passes playing as true, but
        // playMode is false, so the play button is shown.
        final boolean playMode = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.play);
        }
        if (playButton != null) {
            if (playMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev717264.app887919.R.id.pause);
        }
        if (pauseButton != null) {
            if (playMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL that differs from the last stream whose metadata came back empty;
     * when lastBadHtml is null every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null) { return false; }
        if (!url.equals(lastBadHtml)) { return true; }
        return false;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it; both callers have already stored the loaded list in this.playlist.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        // With no service playlist the loaded list is handed over as is; otherwise the service's
        // current track and player state are carried into the loaded list first.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            // When the service list does not match the activity's and is not even the same
            // playlist as the loaded one, the method returns without touching the service, which
            // keeps playing its own list.
            if (!serviceList.matches(this.playlist)) {
                // From here the service holds an older copy of this playlist, so its current track
                // is looked up in the loaded copy.
                if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                // The track item may have been replaced, so look it up again.
                int trackIndex = serviceList.getCurrentIndex();
                // The service's index is kept when the item at that index is still the service's
                // current item; otherwise the current item is searched in the loaded list, first
                // by full match and then by URI. Example: the service's index 4 now holds another
                // item, and the loaded list has the playing item at 6, so 6 is used.
                if (trackIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // First try a full match
                        trackIndex = loadedPlaylist.indexOf(item);
                        if (trackIndex == -1) {
                            // Now try the URI
                            trackIndex = loadedPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index of -1 from a failed search is not valid, so the loaded list then keeps
                // its own current index.
                if (loadedPlaylist.isValidIndex(trackIndex)) {
                    loadedPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The player state is copied so the list's saved state matches what the service is
            // doing.
            loadedPlaylist.playerState = audioService.getState();
        }
        // The service takes the loaded list even when its old list was null, and the start
        // position is reset so no old offset is reused.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Null and empty messages are ignored; otherwise the single cached Toast is created on first
     * use and given the new text.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A controls color of -1 keeps the current background of the control bar; the theme color is
     * passed on to applyThemeColor in every case.
     */
    @Override
    protected final void applyColors(final int controlsColor,
                                     final int themeColor) {
        if (controlsColor != -1) {
            musicControlsColor = controlsColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev717264.app887919.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * Second step of the ringtone chain: with storage permission already granted it sets the sound
     * at once, otherwise it asks for the permission, using the request type as request code so
     * onRequestPermissionsResult can map the answer back. Example: notification sound on item 5
     * stores type 2 and item 5, and a grant calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestWritePermission(final int requestType,
                                        final int positionItem) {
        // Stored before anything else because both the rationale dialog and the system permission
        // result arrive after this method returns.
        pendingPermRequest = requestType;
        pendingPermItem = positionItem;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user presses OK;
            // any other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Show an explanation to the user asynchronously
                showConfirmDialog(getString(com.mivorio.dev717264.app887919.R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio460572.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    }
                                    default: {
                                        pendingPermRequest = -1;
                                        pendingPermItem = -1;
                                        break;
                                    }
                                }
                            }

                        }, new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermItem = -1;
                            }

                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Already have permission
            switch (requestType) {
                // Types 1 to 3 map to RingtoneManager's ringtone, notification and alarm types;
                // the pending values are then cleared because nothing is waiting any more.
                case 1:
                    setRingtone(positionItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(positionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(positionItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermItem = -1;
        }
    }

    /**
     * First step of the ringtone chain on devices that need the write-settings grant: after the
     * user presses OK in the explanation, the system settings screen for this package is opened,
     * and onActivityResult continues with requestWritePermission.
     */
    private void requestWriteSettings(final int requestType,
                                      final int positionItem) {
        pendingPermRequest = requestType;
        pendingPermItem = positionItem;

        // Show an explanation to the user asynchronously
        showConfirmDialog(getString(com.mivorio.dev717264.app887919.R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page of this particular app.
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                // Request code 50 is the one onActivityResult checks for when the
                                // settings screen returns.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermRequest = -1;
                                pendingPermItem = -1;
                                break;
                            }
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermItem = -1;
                    }

                }
        );
    }

    /**
     * Looks the view up only once and then reuses it; when the layout has no such view the call
     * does nothing.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Derives the primary and secondary tint and applies them to the control bar: with -1 the
     * primary comes from the text color of the toolbar_theme attribute when that is set, otherwise
     * the previous primary is kept; the secondary starts as the primary and is replaced by the
     * theme's secondary color when a toolbar theme exists.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int customTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev717264.app887919.R.attr.toolbar_theme);
            if (customTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, customTheme));
                shuffleColor = themeColor;
            }
        } else {
            shuffleColor = themeColor;
        }
        repeatColor = shuffleColor;
        int customTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev717264.app887919.R.attr.toolbar_theme);
        if (customTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, customTheme), shuffleColor);
        }

        // The transport buttons, title and both time labels get the primary tint.
        final ImageView play = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.play);
        if (play != null) {
            play.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.track_title);
        if (title != null) {
            title.setTextColor(shuffleColor);
        }
        final TextView time = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_current);
        if (time != null) {
            time.setTextColor(shuffleColor);
        }
        final ImageView prev = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.next);
        if (next != null) {
            next.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the secondary tint; updateShuffleIcon and updateRepeatIcon
        // later pick the tint for the current mode.
        final ImageView shuffle = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(com.mivorio.dev717264.app887919.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_total);
        if (total != null) {
            total.setTextColor(shuffleColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for the ringtone type only, that the device has phone
     * service; each failure shows its own toast, and success hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtone(final int position,
                             final int ringtoneType) {
        // The storage check runs before anything else because the message names the ringtone type
        // and needs no playlist.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(com.mivorio.dev717264.app887919.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            this.getString(
                                    com.mivorio.dev717264.app887919.R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds may be set without phone service; only the
                // ringtone type is refused.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The item is passed as an extra along with the playlist folder; the service's
                // outcome comes back through the RINGTONE_SET and ERROR broadcasts registered in
                // onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Each menu entry uses its group id to name the action and its item id to carry the row
     * position, which onContextItemSelected reads back; with ITEM_GROUP at 0, the groups are 6
     * track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                          final int position) {
        if (playlist == null
                || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // An invalid position or a missing playlist leaves the menu empty, and a null item still
        // gets the action entries but no track-info entry.
        final int ITEM_GROUP = 0;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_GROUP + 6, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.mivorio.dev717264.app887919.R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service, matching the check setRingtone makes later.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(ITEM_GROUP + 1, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ITEM_GROUP + 2, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ITEM_GROUP + 3, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(ITEM_GROUP + 4, position, 0, com.mivorio.dev717264.app887919.R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev717264.app887919.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev717264.app887919.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev717264.app887919.R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return this.getString(resId);
    }

    /**
     * Plays the track at the given play-order index: the activity's list moves to it, the service
     * is given that list and sent a PLAY intent with the index, and the service is bound if it is
     * not yet.
     */
    private void playTrack(final int playOrderIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playOrderIndex);
        }
        AudioItem item = null;
        // The item is read through the adapter, so nothing plays if the adapter is not set or has
        // no item at this index, even though the playlist's index was already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(playOrderIndex);
        }
        // Without a service reference the method stops here, so the bind branch below is reached
        // only when a reference exists but the connection flag is down, as after
        // onServiceDisconnected.
        if (item == null || this.audioService == null) {
            return;
        }
        // The service is given the activity's list and auto-play is turned off, so the play intent
        // decides what starts.
        this.audioService.setPlaylist(this.playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playOrderIndex);
        startService(intent);

        // Dropping the cached title view makes the next updateControls replace the title with the
        // service's now-playing text.
        trackTitleView = null;

        // The same play intent is used for binding, so the connection callback sees the service
        // with the track already requested.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            bindService(intent, this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            this.updateControls();
        }
    }

    /**
     * statusText is stored even when the layout has no title view, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev717264.app887919.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or missing external storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Lower-casing "Audio" yields the key "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int index) {
        // A negative index, such as the -1 of RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventKey = getEventKey();
        String label = getString(com.mivorio.dev717264.app887919.R.string.Audio460572_activity_title);
    }

    /**
     * Builds an empty playlist that carries the name, stored modes and owner class, gives it to
     * the manager through its static setter, and asks the manager service to fill it from the four
     * resource arrays and save it afterwards; the refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.action.EXPAND");
        managerIntent.setClass(this.getApplicationContext(), Audio460572_PlaylistManager.class);

        // The name matches the one onCreate gives the inline playlist, and the modes come from
        // getShuffleMode and getRepeatMode so the expanded list starts in the user's stored modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460572/playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The static setter must run before startService, since the intent carries only resource
        // ids and the file name.
        Audio460572_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460572_track_files);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460572_track_titles);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460572_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460572_track_types);
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
                "Audio460572_playlist.json");
        // With this flag the manager saves the expanded list itself, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        managerIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(managerIntent);
        // Started after the request is sent; when the menu is not built yet the animation is
        // deferred.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * afterwards, restores the saved scroll position and then serves any pending auto-play
     * request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets the activity as context and as both its click and menu listener, plus
        // the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, com.mivorio.dev717264.app887919.R.layout.audio_list_row_audio460572));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Without a playlist or service this returns before clearing the auto-play flags, so
        // onServiceConnected can still honour them once the service arrives.
        if (playlist == null || this.audioService == null) {
            return;
        } else if (autoPlayTrack >= 0) {
            // Same rule as in onServiceConnected: a requested track plays only if the service is
            // stopped, or paused on another list, and the request is then dropped.
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Here, unlike onServiceConnected, the first-track request also checks the service
            // state before playing.
            if (!autoPlayPending) {
                return;
            }
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        }
        // Reached after either auto-play branch, so a pending first-track request is cleared even
        // if the play was skipped.
        autoPlayPending = false;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; the list position lives in
     * the activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF by default whenever the preferences file is available, so the
     * playlist and service fallbacks are used only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a constant name, so only
     * enum names may be written under "REPEAT_MODE".
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index saved under "listIndex" by saveListState, or to row 0 if none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Records the first fully visible row, with RecyclerView.NO_POSITION turned into 0, together
     * with the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager == null) { return; }

        // Save the list's scroll position
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);
        if (playlist != null) {
            // Calling name() assumes the playlist's playerState is never null.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True when the service's list is this playlist, whether the service is playing, paused or
     * stopped; the name refers to the list, not to sound coming out.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460572_activity_title);
    }

    /**
     * The shared gate decides, keyed by "none", whether the base class shows ads.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sAdGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings; if the grant
     * was given and a request is pending, the chain continues with the storage permission,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) { // write settings
            if (canWriteSettings()) {
                if (pendingPermRequest != -1
                        && pendingPermItem != -1) {
                    requestWritePermission(pendingPermRequest, pendingPermItem);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id; play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) { return; }
        final int id = view.getId();
        // Play pushes the activity's list to the service and starts at the list's current index,
        // or 0 when there is no list, with player type 0.
        if (id == com.mivorio.dev717264.app887919.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventKey = getEventKey();
                String label = getString(com.mivorio.dev717264.app887919.R.string.Audio460572_activity_title);
            }
        } else if (id == com.mivorio.dev717264.app887919.R.id.pause) {
            if (audioService != null) {
                Intent sender = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(sender);
            }
        } else if (id == com.mivorio.dev717264.app887919.R.id.stop) {
            if (audioService != null) {
                Intent sender = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(sender);
            }
        } else if (id == com.mivorio.dev717264.app887919.R.id.prev) {
            // When the service is on this list it moves to the previous track itself; otherwise
            // only the activity's list moves its current index and the rows are redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent sender = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(sender);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        com.mivorio.dev717264.app887919.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev717264.app887919.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent sender = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(sender);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        com.mivorio.dev717264.app887919.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev717264.app887919.R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, starting from the stored mode rather than the
            // list's.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev717264.app887919.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev717264.app887919.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.mivorio.dev717264.app887919.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev717264.app887919.R.string.repeating_current_song));
                    break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev717264.app887919.R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev717264.app887919.R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action set up in onCreateItemContextMenu and the item id is the row
     * position; an enabled check that fails still returns true, so the click counts as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        // An item id of -1 carries no row position, so the item is left to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1: { // ringtone
                // A ringtone request goes straight to the storage permission when settings may
                // already be written, and otherwise asks for the write-settings grant first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 6: { // track information
                // The fetch itself is started by onPrepareDialog(3), which reads pendingItem, so
                // it must be set before showDialog.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 4: { // share
                // An item with no usable text still shares the listening_to line built around the
                // app name.
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackTitle = buildTrackTitle(track);
                            // Only a string of length 0 takes the fallback.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(com.mivorio.dev717264.app887919.R.string.listening_to,
                                        AppTheme.getAppName(this, colorTheme));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev717264.app887919.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Download-and-play hands the cache service a PendingIntent that starts AudioService
            // with the PLAY action for this row; it carries the playlist id, the manager prefix,
            // the title and a second PendingIntent that loads the saved playlist file.
            case 11: { // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntent.getService with flags 0 would otherwise hand back an
                        // existing one with matching intent and code instead of a new one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460572_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460572_PlaylistManager.createLoadIntent(this,
                                "Audio460572_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null autoplay intent ends in the error toast without a download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same URI, auto-play flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            String eventKey = getEventKey();
                            String label = getString(com.mivorio.dev717264.app887919.R.string.Audio460572_activity_title);
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev717264.app887919.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // A plain download skips live streams and non-downloadable items; an unbound cache
            // service is started with the auto-play flag off.
            case 12: { // download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, Audio460572.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; with none bound the request is dropped
            // silently.
            case 13: { // cancel download
                if (playlist != null
                        && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: { // play
                playTrack(index);
                String eventKey = getEventKey();
                String label = getString(com.mivorio.dev717264.app887919.R.string.Audio460572_activity_title);
                break;
            }
            // Pause and stop act only on the row that is the current track of the list the service
            // is playing.
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restart from the beginning seeks to 0 when the row is the current track of the
            // service's list and resets the cached item size to 0; for other rows only the size is
            // reset, and only when the cache service is bound.
            case 18: { // play from the beginning
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play is turned off before seeking so the seek does not start playback
                    // by itself.
                    if (currentPlaylist
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        // A changed size is shown by redrawing every row.
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        update = true;
                    }
                    if (update) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting the cached copy goes through the bound cache service when there is one,
            // otherwise the service is started with a DELETE intent for the URI.
            case 19: { // delete download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, Audio460572.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true here; only an unknown group reaches the base class.
        return true;
    }

    /**
     * Wires the control bar, sets up the list, restores saved state, reads an auto-play request
     * and starts the playlist load or build; the playlist result may arrive later by broadcast,
     * once onStart has registered the receivers.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio460572_activity_title);
        boolean showTrackInfo = false;
        // The control bar lives in a stub that must be inflated before the button lookups below
        // can find anything.
        final ViewStub stub = (ViewStub) this
                .findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the ids from its own layout file, which is
            // where the buttons below are found.
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in their fields so updatePlayPauseButtons does not have to look
        // them up again.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this
                    .findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this
                    .findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // A fixed-size list with a vertical LinearLayoutManager; layoutManager is also used by
        // saveListState and restoreListPosition.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only a value still at -1 is replaced.
        if (colorTheme == -1) {
            colorTheme = AppTheme.getThemeId(this);
        }
        // Restore what onSaveInstanceState stored; a saved pending item means a track-info fetch
        // was running, so the dialog flow is treated as active.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // A saved status text is put back into the title at once, so it stays visible until
            // the service sends fresher text.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay a track
        // the user may have left.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the playlist, starting with any saved playlist.
        if (!Audio460572_PlaylistManager.isLoading(this)) {
            // With no load under way, an expandable playlist asks the manager for the saved file,
            // and a plain one is built in place from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio460572_track_types,
                    R.array.Audio460572_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Request a saved playlist; one older than a day is replaced,
                // unless track info is being shown.
                loadPlaylist((showingTrackInfo || showTrackInfo) ?
                        0 : 86400000);
            } else {
                // The name given here is the one expandPlaylist also uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460572/playlist_16";
                final Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio460572_track_files,
                        R.array.Audio460572_track_titles,
                        R.array.Audio460572_track_descriptions,
                        R.array.Audio460572_track_types);
                // Ensure saved preferences are applied
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                // No manager round trip is needed here, so the list is shown straight away; any
                // auto-play request waits for the service connection.
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else { // A saved playlist exists
            // A load is already running, so only the flags are set; after recreation they come
            // from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio460572_track_types,
                        R.array.Audio460572_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion under way restarts the progress indicator, deferred until the menu
            // exists.
            if (Audio460572_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // We'll handle playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is stored in rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Runs last so the tints reach the control-bar views that the stub inflation created.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows the collected track info and 3 is the indeterminate
     * progress shown while it is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // The track-info view is kept in a field because onPrepareDialog fills it each time
            // the dialog is shown.
            case 2: { // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(com.mivorio.dev717264.app887919.R.layout.audio_track_info, null);
                // Build the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio460572.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear the flag, so the dialog is not rebuilt
                                // after recreation once the user has closed it.
                                Audio460572.this.showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Audio460572.this.showingTrackInfo = false;
                            }

                        }).create();
                break;
            }
            // Cancelling the progress dialog cancels the task with interruption and removes the
            // dialog, so the next showDialog(3) creates a fresh one.
            case 3: { // Get track info
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(com.mivorio.dev717264.app887919.R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // When no task is running, cancelling leaves pendingItem and the dialog in
                        // place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Builds the options menu: the share item is forced into the action bar when sharing is on and
     * removed otherwise, and the refresh item is kept only when this playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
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

        // Refresh item
        if (needRefreshAction) {
            // Now that refreshItem exists, a refresh animation that was asked for earlier is
            // started.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Cancels any running info fetch and drops the service reference and pending item before the
     * base class tears down, and stops the blink timer so it does not keep toggling the label.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        this.blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu; cases that leave handled false, including both shuffle cases, also
     * pass the item to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt, so restoreListPosition can
            // return to it when the expansion finishes.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                final String eventKey = getEventKey();
                final String label = getString(R.string.Audio460572_activity_title);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat entries change nothing when there is no playlist.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers the service's now-playing text, unless it is empty or the
            // placeholder, plus the URI of a remote current item; without a prepared service it
            // falls back to the list's current track, and finally to the app name.
            case R.id.share: {
                String subject = "";
                // Only a prepared service has meaningful now-playing text.
                if (audioService != null && audioService.isPrepared()) {
                    String temp = audioService.getNowPlayingText();
                    if (temp != null) {
                        if (temp.length() > 0) {
                            if (!temp.equals(getString(R.string.no_track))) {
                                subject = getString(R.string.listening_to, temp);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // The current index is checked against -1 first, so getCurrentItem is called
                    // only when a track is selected.
                    AudioItem track = playlist.getCurrentItem();
                    subject = buildTrackTitle(track);
                }
                // Example: nothing prepared and no current track leaves the subject empty, so it
                // becomes listening_to with the app name.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppTheme.getAppName(this, colorTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position every time the activity leaves the foreground, and resets the
     * retain flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the stored track-info fields, and for dialog 3 starts the fetch that
     * suits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Set track info.
        if (id == 2) {
            // The view is filled only while the flag is set and the dialog view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // A missing title shows the track_has_no_title text rather than an empty line.
                    if (this.trackInfoTitle != null
                            && this.trackInfoTitle.length() > 0) {
                        view.setText(this.trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the artist, album, year, stream and description sections has a heading,
                // a divider line and a text view, all shown when the matching field has text and
                // all hidden when it is null or empty.
                View tmpView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                tmpView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                tmpView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                tmpView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                tmpView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text has been laid out
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (tmpView != null) {
                        tmpView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Get track info
            // With nothing to fetch the progress dialog is closed; the removal is posted so it
            // runs after the show that is in progress.
            if (pendingItem == null) {
                if (this.handler != null) {
                    // Removing through the handler lets the current showDialog call finish first.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }

                    });
                }
            } else {
                final AudioItem item = pendingItem;
                // Live streams are queried through StreamInfoTask unless this URI is the last one
                // that returned empty metadata, in which case the dialog opens at once without
                // stream details.
                if (item.type.isLiveStream()) {
                    // Stream
                    if (isNewBadHtml(item.uri)) {
                        // The listener treats the shared empty metadata object as a failed lookup
                        // and records the URI, so the next request for that stream skips the
                        // network.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(final TrackMetadata result) {
                                // Only an identical empty() instance counts as a failed lookup;
                                // any other result is shown as it is.
                                final String html = result == TrackMetadata.empty() ? item.uri : null;
                                // Both are null when the task was cancelled.
                                if (result != null || html != null) {
                                    if (html != null) {
                                        Audio460572.this.lastBadHtml = html;
                                    }
                                    showTrackInfo(item, result);
                                }
                            }

                        };
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Passing empty() makes showTrackInfo show only the item title and
                        // description.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(final TrackMetadata result) {
                            showTrackInfo(item, result);
                        }

                    };
                    // Asset items are opened from the app's assets under the playlist folder, or
                    // under the default folder name when there is no playlist; other items go to
                    // RemoteInfoTask with their URI.
                    if (item.isAsset()) {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // An empty or null folder leaves the path as the bare URI. Example:
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio460572/playlist_16";
                            if (folder != null
                                    && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing or compressed asset, which
                            // leads to the catch below.
                            AssetFileDescriptor file = getAssets().openFd(path);
                            task.execute(file);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // A failed open still closes the progress dialog and shows what is
                            // known, through showTrackInfo with null metadata.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }

                                });
                            }
                        }
                    } else {
                        // File
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        // The task is stored before execute, so a cancel of the progress dialog
                        // can reach it.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes, which come from the stored
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than sequential checks the "on" entry.
                final MenuItem item = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // OFF and any other mode check the "off" entry.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types chosen in requestWritePermission; a grant
     * applies that sound to the stored position, and the pending values are cleared afterwards for
     * every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // A cancelled request delivers empty result arrays, which the length checks turn into a
        // refusal.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after the switch, so a refused or cancelled request leaves nothing pending.
        pendingPermRequest = -1;
        pendingPermItem = -1;
    }

    /**
     * For an expandable playlist, the manager status decides what happens when the user comes
     * back: an EXPANDED list is expanded again and a SAVED one is reloaded if it is less than a
     * day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists are built in onCreate, so a restart leaves them as they are.
        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the manager's stored state rather than from fields of this
            // activity.
            PlaylistStatus status = Audio460572_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is captured only while the
     * track-info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running fetch is saved as its item, so onCreate can reopen the progress flow after
        // recreation.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view so the description reopens where the user
        // left it.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three broadcast receivers, then refreshes the controls
     * from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start, so a changed preference takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The cache binding shares the audio service's guard, so both services are bound together
        // or not at all.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    Audio460572.this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            // The cache connection starts CachePlaylistTask once it is made.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio updates from the service
        if (audioServiceReceiver == null) {
            // Service updates arrive as local broadcasts, one action per kind of change; onStop
            // unregisters the receiver and nulls it so the next start registers it anew.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        // The manager's load, save, expand and error results reach PlaylistManagerReceiver through
        // these actions.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Update UI
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache pass, unbinds
     * both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable
                && !Audio460572_PlaylistManager.isSaving(this)) {
            // The manager's isSaving check keeps a second save from starting while one is still
            // running.
            savePlaylist();
        }

        // cancel(true) also interrupts the background pass, which checks isCancelled before each
        // item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (this.serviceBound || this.serviceBinding) {
            // A bind still waiting for its connection is undone as well, and both flags are
            // cleared so onStart binds again.
            unbindService(this.audioConnection);
            unbindService(cacheConnection);
            // Mark service as unbound
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // The cached views are dropped so updateControls and setTrackTitle look them up again
        // after the next start; a null seekBar also ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        // Any refresh animation stops with the activity, and clearing the start flag keeps the
        // next menu build from restarting it.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before API 23 (Marshmallow) there is no separate write-settings grant, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device whose telephony manager reports PHONE_TYPE_NONE, such as a tablet without a
     * cellular radio, has no phone service; a missing telephony manager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager service's results: a loaded or expanded list replaces the activity's
     * playlist and is reconciled with the service, a missing saved list starts an expansion, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A loaded list is reapplied in full: stored modes, service sync, list view,
            // indicators, a save, the controls and the paused-clock blink.
            if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service held no
                // list or the activity's previous list, and therefore should follow the newly
                // loaded one.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audio460572.this.playlist));
                // The stored modes replace those read from the file, so the user's latest choice
                // wins over what was saved with the list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio460572_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The shared manager object becomes the activity's playlist without a copy.
                    Audio460572.this.playlist = loadedPlaylist;
                    Audio460572.this.playlist.repeatMode = repeatMode;
                    Audio460572.this.playlist.shuffleMode = shuffleMode;

                    // Apply our saved position to the service (if playing)
                    syncServicePlaylist(Audio460572.this.playlist);

                    // The view is refreshed after the service sync, so pending auto-play checks
                    // see the service's updated list.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved straight away so the file holds the modes just applied.
                    savePlaylist();
                    // When the service was on the previous copy, it is switched to the loaded one
                    // with its start position reset.
                    if (sameList) {
                        audioService.setPlaylist(Audio460572.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Blink the current time if paused
                    final AudioService audioService = Audio460572.this.audioService;
                    // The clock blinks if the service is paused on this list, just as after a
                    // fresh connection.
                    if (audioService != null
                            && Audio460572.this.isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio460572.this.blinkHandler != null) {
                                Audio460572.this.blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Old or no saved playlist. Expand a new one.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list is applied the same way as a loaded one, except that the
                // manager already saves it and the refresh animation is stopped at the end.
                final boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audio460572.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio460572_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio460572.this.playlist = loadedPlaylist;
                    Audio460572.this.playlist.repeatMode = repeatMode;
                    Audio460572.this.playlist.shuffleMode = shuffleMode;

                    // Apply our saved position to the service (if playing)
                    syncServicePlaylist(Audio460572.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(Audio460572.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even if the manager had no list to hand over.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460572.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches here, and only an ERROR_EXPANDING status stops
                // the animation; valueOf throws for a status string that is not a PlaylistStatus
                // name.
                final String statusString = intent
                        .getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the control bar and the list, but only while the service
     * is playing this activity's list.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            AudioService.PlaybackState playbackState;

            final String action = intent.getAction();
            // Broadcasts about another activity's list are dropped, so they cannot change this
            // control bar.
            if (((Audio460572.this.audioService == null) || !(Audio460572.this
                    .isPlayingThisPlaylist()))) {
                return;
            }
            // State changes set the buttons, progress and blink to match, then redraw every row so
            // each one shows its current state.
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent
                        .getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name.
                playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing already shows the pause button and a zero position, so the control
                    // bar reacts before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop, while the placeholder is left in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused keeps the position and starts the blinking clock.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    // updateControls also reposts the progress updater while the service plays.
                    case Playing: {
                        Audio460572.this.updateControls(); // Allows it to start the progress delay
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every row is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position updates are ignored while no seek bar is cached.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text turns into the no_track placeholder.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Example: a stopped service that sends "Song" while the title shows "Song"
                    // ends up with an empty title, as on the Stopped state.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // unchanged.
                final String errorString = intent.getStringExtra(
                        "com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }

    }

    /**
     * Background pass that brings the cache service's per-URI states into line with the playlist
     * and the files on disk, and with the service's current track when the service is bound; it
     * returns whether anything changed so onPostExecute redraws the list only then.
     */
    final class CachePlaylistTask extends AsyncTask<Object, AudioItem, Boolean> {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio460572 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs only when a playlist and a bound cache service exist; both passes stop as soon as
         * the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(final Object[] params) {
            // This local is used only for the null check; the loops below read activity.playlist
            // again.
            final Playlist pl = activity.playlist;

            boolean update = false;
            if (pl != null
                    && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once for the whole pass.
                final boolean cacheAllowed = CacheSettings.isCacheEnabled();
                final boolean cacheOnDemand = CacheSettings.isAutoDownloadEnabled();
                // Without the audio service only the downloaded flags are repaired; with it,
                // queued and playing states are handled as well.
                if (activity.audioService == null) {
                    final int items = activity.playlist.size();
                    for (int index = 0; (index < items)
                            && (!isCancelled()); index++) {
                        final AudioItem audioItem = activity.playlist
                                .getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            // URIs with no cache entry are skipped in this pass.
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                // Clean up downloaded items
                                final CacheItem item = activity.audioCacheService
                                        .getCacheItem(uri);
                                // An item counts as saved only if caching is on and its file name
                                // is non-empty and exists on disk. Example: downloaded is true but
                                // the file was deleted, so the flag is cleared and the list is
                                // redrawn.
                                if (item.downloaded) {
                                    boolean saved = (cacheAllowed)
                                            && (activity.audioCacheService != null)
                                            && (item.fileName != null) && (item.fileName.length() > 0)
                                            && (new File(activity.audioCacheService
                                            .getItemPath(item.fileName))
                                            .exists());
                                    if (!saved) { // Caching is off or the cached file is missing.
                                        activity.audioCacheService.setItemDownloaded(
                                                uri, false);
                                        update = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item whose state says DOWNLOADED but whose flag does not
                                    // is marked downloaded if its file exists, and otherwise reset
                                    // to NONE.
                                    boolean saved = (cacheAllowed)
                                            && (activity.audioCacheService != null)
                                            && (item.fileName != null) && (item.fileName.length() > 0)
                                            && (new File(activity.audioCacheService
                                            .getItemPath(item.fileName))
                                            .exists());
                                    if (saved) {
                                        activity.audioCacheService
                                                .setItemDownloaded(
                                                        uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Outside the same playlist the playing item is AudioItem.empty(), and the
                    // sameList checks below keep any row from being marked as playing.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is read once, so every row in this pass is compared with
                    // the same track.
                    AudioItem playingItem = (sameList) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int items = activity.playlist.size();
                    for (int index = 0; (index < items)
                            && (!isCancelled()); index++) {
                        final AudioItem audioItem = activity.playlist
                                .getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            CacheItem.CacheState cacheState;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                // Clean up downloaded items
                                final CacheItem item = activity.audioCacheService
                                        .getCacheItem(uri);
                                if (item.downloaded) {
                                    boolean saved = (cacheAllowed)
                                            && (activity.audioCacheService != null)
                                            && (item.fileName != null) && (item.fileName.length() > 0)
                                            && (new File(activity.audioCacheService
                                            .getItemPath(item.fileName))
                                            .exists());
                                    if (!saved) { // Caching is off or the cached file is missing.
                                        activity.audioCacheService.setItemDownloaded(
                                                uri, false);
                                        update = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved = (cacheAllowed)
                                            && (activity.audioCacheService != null)
                                            && (item.fileName != null) && (item.fileName.length() > 0)
                                            && (new File(activity.audioCacheService
                                            .getItemPath(item.fileName))
                                            .exists());
                                    if (saved) {
                                        activity.audioCacheService
                                                .setItemDownloaded(
                                                        uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                // The state is read after the fixes above, so a status set by them
                                // is not reflected in this local.
                                cacheState = item.state;
                                // If caching on demand, queue up queued items
                                if (cacheOnDemand
                                        && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if ((!sameList) || !audioItem.isSameAs(playingItem)) {
                                        // This isn't being played.
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // by how the service is playing it, or PAUSED while paused.
                            if ((sameList)
                                    && audioItem.isSameAs(playingItem)) {
                                final CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Any other service state leaves the row as it is and skips
                                    // the update flag.
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                update = true;
                            }
                        }
                    }
                }
            }
            // True when at least one cache state was changed.
            return update;
        }

        /**
         * Runs on the main thread and redraws the list only when the pass was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!isCancelled()
                    && result) {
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
