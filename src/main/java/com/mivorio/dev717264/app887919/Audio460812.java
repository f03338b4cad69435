/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives playback through a bound AudioService while an AudioCacheService
 * tracks downloaded copies. onStart binds both services and registers three local broadcast
 * receivers. onStop saves the playlist, unbinds the services and unregisters the receivers, so the
 * fields tied to them are only live between those two calls. The playlist is either built at once
 * from four resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio460812_PlaylistManager, which hands the result back through its static current-playlist
 * slot and announces it by broadcast. Shuffle and repeat choices are stored in shared preferences
 * and copied onto both this playlist and the service's. Row context menus set a track as ringtone,
 * notification or alarm sound after permission checks, share it, show a track-info dialog filled
 * by background tasks, and drive the cache.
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

public class Audio460812 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Holds the theme id used to look up the app name for share messages; -1 means not yet known,
     * and onCreate then fills it from AppTheme.getThemeId.
     */
    int colorTheme = -1;
    private static boolean enabled = true;
    /**
     * One static gate is shared by every instance of this activity; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
    /**
     * The playlist shown in the list. When the service already holds the same playlist,
     * onServiceConnected swaps in the service's instance, so from then on both sides may share one
     * object and changes to its index or modes are seen by both.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row were asked for while a permission dialog or the system settings screen
     * is open; -1 in either means nothing is waiting, and the outcome paths reset both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the playback controls; applyThemeColors overwrites this default from the theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff; // Color for inactive button
    private int bgColor;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only when the connection callback runs, while bindRequested turns
     * true as soon as bindService is called; onStart checks both so it never binds twice, and
     * onStop unbinds when either is set, covering a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blinker on each tick to alternate the current-time label between shown and
     * hidden while playback is paused.
     */
    private boolean blinkOn = false;

    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track to start from the launch intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, in onServiceConnected or in updateAdapter, whichever first finds both playlist and
     * service present. autoPlayPending asks for track 0 instead.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;

    private boolean retainedInstance; // Set while the activity is being recreated for a configuration change

    /**
     * True when the playlist comes from the playlist manager rather than being built directly; it
     * decides whether onStop saves and onRestart reloads, and it is kept across recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, null until onCreateOptionsMenu runs or when the menu has no refresh
     * entry. refreshing records a refresh animation requested before the item existed, and
     * needRefresh decides whether the item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean needRefresh;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private View infoView;
    /**
     * showingTrackInfo and the info fields below hold the content of the track-info dialog;
     * onSaveInstanceState stores them and onCreate restores them, so onPrepareDialog can refill
     * the dialog with the same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    private String statusText;

    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The item whose information is being fetched while the progress dialog is up; onPrepareDialog
     * reads it to pick the fetch task, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Address of a live stream whose information is not to be fetched again; isNewHtml compares
     * against it. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Views are looked up lazily with findViewById and cached; onStop drops seekBar and titleView
     * so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * On connect, selects the cache file, merges the second named file into it and starts a
     * CacheSyncTask that reconciles each track's cache state with the files on storage and with
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The cache file is switched before the merge so the merged entries land in the newly
            // selected file.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460812_cache.dat");
            // The task reads the playlist and both services through its activity field, so the
            // field must be set before execute; onStop cancels the task through cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460812.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            trackInfo = null;
        }
    };

    /**
     * The refresh animation is the refresh item's expanded action view. When the menu has not been
     * built yet the request is only recorded in refreshing, and onCreateOptionsMenu calls back
     * here once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else
        {
            // Start the animation once the menu item exists
            refreshing = true;
        }
    }

    /**
     * Clears refreshing even without a menu item, so a request recorded earlier is not started
     * later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * Only when the service plays this playlist are the controls enabled and filled; otherwise
     * everything is reset to the no-track state. The seek bar is looked up again on every call
     * because onStop drops it.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            AudioService service = audioService;
            if (service != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (service.isPrepared())
                {
                    seekBar.setMax(service.getDuration());

                    // The service's text is taken only when no title view is cached yet or the
                    // shown text is the no-track string, so a title set by a broadcast is not
                    // overwritten. playTrack clears titleView so that this branch runs after a new
                    // track starts.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    // The service reports -1 when it has no position; that case shows 0:00 with
                    // the bar at the start. Example: a position of 75000 goes through
                    // TimeFormatter for the label, while -1 skips it.
                    int position = service.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = service.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress chain; progressUpdater re-posts itself for as
                    // long as the service keeps playing.
                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the updater's own setProgress calls also
                        // reach this listener and must not be sent back to the service. When the
                        // service plays another playlist only the label moves.
                        if (fromUser)
                        {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                // Not playing this playlist: the bar is disabled and zeroed and the title shows
                // the no-track string.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops any pause blink so the reset 0:00 label stays visible.
                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows are redrawn so no row keeps a now-playing marker.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, refreshes the controls, reconciles the two playlists, runs any pending auto-play
     * and redraws the shuffle and repeat indicators from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshControls();

            AudioService service = audioService;

            // A playlist that is paused in the service restarts the blinking time label, which a
            // fresh activity would otherwise not show.
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // If the service holds a non-empty playlist equal to this one, the service's
                // instance is adopted so the current index and state match what is playing; if it
                // holds none or an empty one, this playlist is handed over. A different non-empty
                // playlist in the service is left alone.
                if (p != null && p.size() != 0)
                {
                    if (playlist.isSamePlaylist(p))
                    {
                        playlist = p;
                        // startPosition 0 and auto-play off hand the playlist over without
                        // starting or resuming it.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    // The service has no playlist, so hand it this one.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused from this playlist is not
                // restarted. The index is cleared in every case so it runs once.
                if (autoPlayIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * The instance initializer creates the blinker before any constructor code. Its runnable
     * toggles the current-time label on each tick; the Paused state starts it, and showCurrentTime
     * and onDestroy stop it.
     */
    private BlinkTimer blinker;
    {
        blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null) {
                    if (blinkOn)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Moves the seek bar and time label to the service's position and re-posts itself after 1000
     * ms while the service is playing; once playback stops, the chain ends on its next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            AudioService service = audioService;

            if (service != null)
            {
                if (seekBar != null)
                {
                    int position = service.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager service receives the playlist through its static current-playlist slot, not the
     * intent, so the slot is set before startService; the intent only names the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.action.SAVE", null, this, Audio460812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460812_playlist.json");

        Audio460812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends the blink and leaves the label visible, since the blinker may have stopped while the
     * label was hidden.
     */
    private void showCurrentTime()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. Album, artist and year that are non-empty follow the
     * title in parentheses, separated by commas; remote items add their uri; an item without a
     * title uses its uri alone. Example: title "Song", empty album, artist "Ann", year "1999"
     * gives "Song (Ann, 1999)", and for a remote item "Song (Ann, 1999) " followed by its uri. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote())
                {
                    // title was checked non-empty above, so a space always separates it from the
                    // uri here.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    trackTitle = title + item.uri;
                }
                else
                {
                    trackTitle = title;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * maxAge is passed through in milliseconds; onCreate and onRestart use 86400000, which is one
     * day (24 × 60 × 60 × 1000). The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.action.LOAD", null, this, Audio460812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460812_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a fetch: the task and pending item are cleared at once, and the dialog work is posted
     * to the handler, which was created with the activity and so runs on the main thread. The
     * progress dialog is removed, the info fields are filled, and showDialog(2) makes
     * onPrepareDialog copy them into the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String infoString = "";

                    // A missing result or the shared empty instance shows only the item title; the
                    // check against TrackMetadata.empty() is by reference.
                    if (info == null || info == TrackMetadata.empty())
                    {
                        infoTitle = item.title;
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");

                        // With a song title the two are joined by a blank line; for example
                        // "Radio" and "Tune" become "Radio", separator, separator, "Tune".
                        if (info.getSongTitle().length() > 0)
                        {
                            infoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }

                        // A non-zero status chooses the online line, zero the offline one; the
                        // listener counts and bitrate follow, one per line, with no separator
                        // after the bitrate.
                        int resource = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        infoString = getString(resource) + separator;
                        infoString += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator;
                        infoString += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) + separator;
                        infoString += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) + separator;

                        infoString += getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    }

                    infoShoutcast = infoString;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this kind of result.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;
                    // A new dialog starts at the top instead of at a scroll position saved for an
                    // earlier one.
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml; a null address counts as not new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; closing the
     * dialog with back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this playlist,
     * so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor; SEQUENTIAL and any other value reset the shuffle
     * icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode currentMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int color;

            switch (currentMode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, updates the indicator, stores the
     * mode and shows the optional message. Turning shuffle on reorders the tracks at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;

        if (p != null)
        {
            p.shuffleMode = newMode;

            // Shuffle the service's playlist separately when it differs from this one.
            //
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
            {
                // hasSameOrder is checked after this playlist was shuffled, so when both names
                // refer to one object, as after onServiceConnected adopts the service's instance,
                // it is not shuffled a second time. Without a local playlist the service's list is
                // always shuffled.
                p.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under the key loadShuffleModePref reads; commit writes
                // synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint, activeColor versus inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode currentMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color;

            switch (currentMode)
            {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * indicator and the REPEAT_MODE preference follow. Unlike shuffle, the service's playlist
     * object is not touched here.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    // The request code is 1 for a ringtone, 2 for a notification sound and 3 for an alarm sound.
    private void ensureStorageThenSetRingtone(int requestCode, int trackIndex)
    {
        // The request is stored first because the permission result, the rationale dialog and the
        // settings screen all finish later and read these fields.
        pendingRingtoneType = requestCode;

        pendingTrackIndex = trackIndex;

        // A result other than PERMISSION_GRANTED leads to the permission request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a confirm dialog explains the request; OK asks
            // for the permission with the sound type as request code, which
            // onRequestPermissionsResult maps back to 1, 2 or 3; Cancel or dismissing clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio460812.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    }
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    {
                                        pendingRingtoneType = -1;

                                        pendingTrackIndex = -1;
                                    }
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Storage is already allowed, so the sound is set at once and nothing stays pending. A
            // code other than 1, 2 or 3 does nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;

            pendingTrackIndex = -1;
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Used only when write-settings is not yet allowed. OK opens the system screen for this
     * package with request code 50; onActivityResult then checks again and continues with the
     * storage step using the stored type and row.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            Audio460812.this.startActivityForResult(intent, 50);
                        }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Colors come from the toolbar theme's text color when themeColor is -1; if the theme
     * attribute is missing, activeColor keeps its current value. inactiveColor is derived from
     * activeColor by getSecondaryColor, or equals it without a toolbar theme.
     */
    private void applyThemeColors(int themeColor) // Get colors based on theme colors
    {
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));

                activeColor = themeColor;
            }
        }
        else
        {
            activeColor = themeColor;
        }

        // Without a toolbar theme the indicators get the same color as the controls.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView controlView;

        controlView = (ImageView)findViewById(R.id.play);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView)findViewById(R.id.pause);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        controlView = (ImageView)findViewById(R.id.prev);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView)findViewById(R.id.next);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with inactiveColor; their update methods re-tint
        // them per mode.
        controlView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlView != null)
        {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlView != null)
        {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the row is
     * valid, the track is not a live stream and, for a ringtone only, that the device has
     * telephony; each failure shows a long toast and stops. The work itself is done by
     * SetRingtoneService, which gets the item, its folder and the RingtoneManager type.
     */
    private void setAsSystemSound(int trackIndex, int ringtoneType)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed on devices without telephony; only the
                // ringtone is refused.
                if (!hasPhoneHardware())
                {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is kept even when the view is missing, because other code compares it with the
     * no-track string and it is saved across recreation.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Marks the track current, gives the whole playlist to the service and asks it by intent to
     * play the index. The item is read from the adapter only to confirm the row exists; without an
     * adapter, item or service nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            AudioService service = audioService;

            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached title view makes the next refreshControls take the title from
            // the service.
            titleView = null;

            // The play intent is also used to bind when no connection exists yet; bindRequested
            // keeps onStart from binding a second time.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and the callers here pass only the three handled types.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast is created once and its text
     * replaced.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        AudioService service = audioService;

        if (service != null && newPlaylist != null)
        {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Nothing is remapped while the service's playlist matches this one. Otherwise the
                // new list must be the same playlist as the service's, or the method returns early
                // and the service keeps its unrelated list. The service's index is kept when it
                // still points at the service's current item; if not, the new list is searched for
                // that item, then for its uri, and -1 stays when neither is found.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
                    {
                        AudioItem savedItem = service.getCurrentItem();

                        if (savedItem != null)
                        {
                            index = newPlaylist.indexOf(savedItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(savedItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, and the service then plays
                // from it.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts. Loaded and expanded lists are read from the
     * manager's static slot, keep the stored shuffle and repeat modes, replace the adapter's data,
     * and are set on the service again when it had no playlist or held the one being replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A saved playlist was loaded
            //
            if ("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, because the check compares the
                // service's list with the list being replaced.
                boolean syncPlayback = false;

                AudioService service = audioService;

                if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)))
                {
                    syncPlayback = true;
                }

                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio460812_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // The loaded list is saved again at once through the manager.
                    savePlaylist();

                    if (syncPlayback)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    refreshControls();

                    // A paused track of this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // No saved playlist could be loaded, so build it again
            //
            else if ("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as a load, but without saving, since the expansion request already
                // asked the manager to save; the refresh animation ends after this branch.
                boolean syncPlayback = false;

                AudioService service = audioService;

                if (service != null && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)))
                {
                    syncPlayback = true;
                }

                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio460812_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (syncPlayback)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds an enum name; valueOf throws IllegalArgumentException for
                // any name that PlaylistStatus lacks. Only ERROR_EXPANDING ends the refresh
                // animation.
                String extra = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

                if (extra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status)
                    {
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

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty placeholder playlist with this activity's name, modes and class name, places
     * it in the manager's static slot, and asks the manager to fill it from the four track arrays
     * and save it to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, both of
     * which can end the refresh animation started here.
     */
    private void expandPlaylist() {
        // The application context is used for the service intent.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460812_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio460812/playlist_229";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();

        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();

        Audio460812_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460812_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460812_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460812_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460812_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460812_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener and
     * the row layout for this screen, or otherwise gives the existing adapter the current
     * playlist; the saved scroll position is restored either way. Auto-play then runs as in
     * onServiceConnected and returns early when none is pending.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460812));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            boolean sync;

            if (autoPlayIndex >= 0)
            {
                sync = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule as in onServiceConnected: only a stopped service, or one paused on
                // another playlist, is told to play.
                if (audioService.isStopped() || (audioService.isPaused() && !sync))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (!autoPlayPending)
            {
                return;
            }
            else
            {
                sync = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sync))
                {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending index also clears autoPlayPending.
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the list position uses
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because loadRepeatModePref returns OFF for a missing key whenever preferences exist, the
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatModePref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as currentRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = loadShuffleModePref();

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode result = null;

        if (prefs != null)
        {
            // A stored name that RepeatMode lacks makes valueOf throw IllegalArgumentException.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode result = null;

        if (prefs != null)
        {
            // A stored name that ShuffleMode lacks makes valueOf throw IllegalArgumentException.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved; nothing happens before the layout
     * manager exists.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state and current
     * index, in this activity's own preferences; onPause and the refresh action call it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example while the list is empty; the
            // top is saved instead.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when service and playlist exist and the service holds the same playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings permission exists from API 23 (M); older Android releases are treated
     * as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE marks a device without
     * voice telephony.
     */
    private boolean hasPhoneHardware()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache service maps the stored file name to a path; with no bound service or an empty
     * name the result is false without touching storage.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * A background color of -1 leaves the controls' background unchanged; the theme color is
     * always passed on.
     */
    @Override
    protected final void applyColors(int backgroundColor, int themeColor)
    {
        if (backgroundColor != -1)
        {
            bgColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.bgColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Each menu entry carries the row index as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. The
     * ringtone entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone)
            {
                if (hasPhoneHardware())
                {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotificationSound)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        String eventName = getEventName();

        String appName = getString(R.string.Audio460812_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460812_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is not used;
     * the permission is checked again, and only a granted permission with a complete pending
     * request moves on to the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    ensureStorageThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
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

    /**
     * Play hands this playlist to the service and plays its current index, or index 0 without a
     * playlist; pause and stop send the service's own actions. Previous and next go to the service
     * only when it plays this playlist; otherwise they just move the local current track and
     * redraw the rows without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type sent is always 0, whatever playerType holds.
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String eventName = getEventName();

                    String appName = getString(R.string.Audio460812_activity_title);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean playThis = isPlayingThisPlaylist();

                if (playThis)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                boolean playThis = isPlayingThisPlaylist();

                if (playThis)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode currentMode = currentShuffleMode();
                String toastMessage;

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                }
                else
                {
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentMode = currentRepeatMode();
                String toastMessage;

                switch (currentMode)
                {
                    case OFF:
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;

                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;

                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id -1 means the entry carries no row and goes to the superclass. Groups 11 to 19 act on
     * cache and playback for the row: download and play, download, cancel download, play, pause,
     * stop, rewind and delete the cached copy. Unknown groups also go to the superclass; handled
     * ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int listId = item.getItemId();

        if (listId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId)
        {
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listId);

                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog then starts
                        // the fetch for pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (allowRingtone)
                {
                    // Write-settings comes first; ensureStorageThenSetRingtone then handles the
                    // storage permission. The same two steps serve groups 2 and 3.
                    if (canWriteSettings())
                    {
                        ensureStorageThenSetRingtone(1, listId);
                    }
                    else
                    {
                        requestWriteSettings(1, listId);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        ensureStorageThenSetRingtone(2, listId);
                    }
                    else
                    {
                        requestWriteSettings(2, listId);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        ensureStorageThenSetRingtone(3, listId);
                    }
                    else
                    {
                        requestWriteSettings(3, listId);
                    }
                }
                break;

            case 4: {
                if (allowShare)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listId);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // Same fallback as the share menu: an empty text becomes the
                            // listening_to string with the app name.
                            String message = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppTheme.getAppName(this, this.colorTheme))
                                    : nowPlaying;

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11: {
                // Download the track and play it once it is cached
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator because
                        // Android treats PendingIntents with the same request code and equal
                        // intents as one and ignores extras when comparing, so an older one would
                        // be reused.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String itemTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", listId);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                        if (p != null)
                        {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460812_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio460812_PlaylistManager.createLoadIntent(this, "Audio460812_playlist.json");
                        // The play intent carries a PendingIntent that starts the manager's load
                        // of this playlist's JSON file.
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with AUTOPLAY set, and the play intent rides
                            // along in both cases.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();

                            String appName = getString(R.string.Audio460812_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same choice as group 11, but the intent asks for no auto-play.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            case 13: {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(listId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            case 15: {
                playTrack(listId);

                String eventName = getEventName();

                String appName = getString(R.string.Audio460812_activity_title);
            }
            break;

            case 16: {
                // Pause only applies when the row is the current track of the playlist the service
                // holds; for any other row the action does nothing.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 18: {
                // Rewind the track to its start
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // For the current track of this playlist the service seeks to the start; the
                    // cached item's size is set to 0 for that row whenever the cache service is
                    // bound. The rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(listId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(listId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listId);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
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
     * Inflates the controls and wires their buttons, sets up the list, restores dialog and refresh
     * state, and then starts the playlist: loaded through the manager when expandable, built
     * directly otherwise, or left to a manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context context = this;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460812_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflate the music controls
            //
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub. The buttons below exist only after this inflate, so the order
            // matters.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes need not
        // relayout the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingPlayList = false;

        if (colorTheme == -1) {
            colorTheme = AppTheme.getThemeId(this);
        }
        if (savedInstanceState != null) {
            // showingPlayList is true when an info dialog or an info fetch is being restored; it
            // decides the maximum age passed to loadPlaylist below.
            showingTrackInfo = showingPlayList = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingPlayList = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation requested before recreation is restarted by onCreateOptionsMenu.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, not on recreation, so rotating the screen does
        // not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded with a one-day limit, or with
        // 0 while track info is being restored, and a fixed one is built from the four arrays and
        // shown at once. When the manager is still busy, only the refresh flags and animation are
        // set, and the playlist arrives later by broadcast.
        if (!Audio460812_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460812_track_types,
                    R.array.Audio460812_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // Accept a saved playlist up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !showingPlayList ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio460812/playlist_229";

                Playlist.PlaylistExpander trackBuilder = expander.addTracks(context,
                    R.array.Audio460812_track_files,
                    R.array.Audio460812_track_titles,
                    R.array.Audio460812_track_descriptions,
                    R.array.Audio460812_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();

                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460812_track_types,
                    R.array.Audio460812_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio460812_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = manager.getDefaultDisplay();

        // The rotation at creation is recorded in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in infoView because onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position, and closing it clears
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown during a fetch; cancelling it
     * cancels the task, clears the pending item and removes the dialog so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio460812.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is shown as an action with an icon or removed. The refresh item is kept only when
     * needRefresh is set, and a refresh animation that was waiting for the item starts now;
     * otherwise refreshItem is cleared so the animation methods skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Cancels any fetch, drops the service reference and stops the blinker before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position and expands the
     * playlist again. Share prefers the service's now-playing text, plus the uri for a remote
     * item, whenever the service is prepared; otherwise it builds the text from this playlist's
     * current item, and with no text falls back to the app name. The shuffle cases fall through to
     * the superclass call after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                String appEventName = getEventName();

                String activityLabel = getString(R.string.Audio460812_activity_title);
                return true;
            }

            case R.id.share: {
                String trackTitle = "";

                AudioService service = audioService;

                // This branch uses the service's text whenever the service is prepared, even when
                // it is playing a different playlist.
                if (service != null && service.isPrepared()) {
                    String nowPlaying = service.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item1 = service.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();

                    trackTitle = buildNowPlayingText(item1);
                }
                String message = trackTitle.length() == 0
                        ? getString(R.string.listening_to, AppTheme.getAppName(this, this.colorTheme))
                        : trackTitle;

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);

                startActivity(intent);
                return true;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat menu entries act only when a playlist exists; without one the item goes
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saving here keeps the list position whenever the screen leaves the foreground, including
        // before recreation.
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Dialog 2 is filled from the saved info fields on every show: the title falls back to the
     * no-title string, and the artist, album, year, stream and description sections, each with
     * heading and divider, are shown only when their text is non-empty. Dialog 3 starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                String text = infoTitle;
                if (textView != null) {
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(infoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                TextView album_text = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(infoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                TextView year_text = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(infoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(infoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View line2 = infoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(infoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // before that there is no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio460812.this.infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                // A live stream is fetched with StreamInfoTask unless its address is lastBadHtml,
                // in which case the empty result is shown at once without a network call.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new AudioItemLoadCallback(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    AudioItemInfoCallback audioItemInfoCallback = new AudioItemInfoCallback(this, item);
                    // An asset is opened from the playlist folder, or from
                    // "Audio460812/playlist_229" without a playlist; a null or empty folder uses
                    // the uri alone. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    // Any other item is fetched remotely with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioItemInfoCallback);
                        infoTask = assetInfoTask;
                        try {
                            String itemName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Audio460812/playlist_229";
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + itemName : itemName;

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted to show the dialog for the item; the return skips
                            // the rest.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemShowDialogRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask remoteInfo = new RemoteInfoTask(audioItemInfoCallback);
                        infoTask = remoteInfo;
                        remoteInfo.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // Dialog 3 shown with no pending item, for example after recreation without one,
                // posts the error runnable.
                handler.post(new Audio460812_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Marks the submenu entries that match the stored shuffle and repeat modes; repeat starts from
     * the off entry and moves to single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode currentMode = currentShuffleMode();

                int menuItemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                shuffleItem = shuffleMenu.findItem(menuItemId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode currentMode = currentRepeatMode();
                int targetId = R.id.repeat_mode_off;

                switch (currentMode)
                {
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                repeatItem = repeatMenu.findItem(targetId);

                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to requestPermissions. Only the first
     * result is read, since one permission was asked for; a denial does nothing visible. The
     * pending request is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
            }
            break;

            case 2:
                {
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }
                    }
                }
                break;

            case 3:
                {
                    if (grantResults.length > 0) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        }
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist: if the manager's last status is EXPANDED the playlist
     * is expanded again, and if it is SAVED the playlist is reloaded when no more than a day old;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio460812_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // Load playlist if cached version is no more than 1 day old
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending fetch item, the info dialog content and the refresh flags read back in
     * onCreate. The scroll position is read from the live dialog only while it is showing;
     * otherwise no key is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once, registers each of the three local receivers not yet
     * registered, and refreshes the controls. Until the service connects, refreshControls finds no
     * service and shows the no-track state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // The cache bind shares the audio bind's guard; onStop releases both together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // CATEGORY_DEFAULT is added so intents carrying that category still match the filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the three receivers,
     * drops cached views and stops the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio460812_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null; // Make sure it's recreated when service is bound again
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Broadcasts from the service are ignored unless it plays this playlist. STATE_CHANGED parses
     * the state name with valueOf, so an unknown name throws. Preparing shows the title and a
     * zeroed time with the pause button, Playing runs a full refresh that starts the progress
     * chain, Paused starts the blink, and Stopped resets the time and blanks the title unless it
     * is the no-track string. Every state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                AudioService.PlaybackState state;

                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                state = AudioService.PlaybackState.valueOf(extra);

                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    refreshControls();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no-track string. While the service is stopped any
                // other text is replaced by an empty title, unless the no-track string is on
                // screen.
                String extra = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                if (extra == null || extra.length() == 0)
                {
                    extra = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        extra = "";
                    }
                }
                setTrackTitle(extra);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

                if (extra != null)
                {
                    setTrackTitle(extra);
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

            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the stored files and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the connection callback before execute; doInBackground reads the playlist and
         * both services through it.
         */
        Audio460812 activity;

        /**
         * Runs once per cache connection on a background thread and stops early when cancelled, as
         * onStop does. For each track with a cache entry, the downloaded flag is cleared when
         * caching is off or the file is gone, and a DOWNLOADED entry without the flag gets the
         * flag if the file exists, or NONE if not. With the audio service, queued entries are
         * queued again when auto-download is on, stale PLAYING or STREAMING marks become STOPPED,
         * and the current track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null)
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent compares each track with
                    // AudioItem.empty().
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent)
                            {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused: the current track's status is
                                    // left as it is.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags and DOWNLOADED states
                    // are reconciled; entries already consistent are skipped with continue and do
                    // not count as changes.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The rows are redrawn only when the task ran to completion and changed at least one
         * entry.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
