/*
 * Runs a playback screen for one playlist whose tracks come from resource arrays, with
 * AudioService for playback and AudioCacheService for cached copies. The playlist is either built
 * in place from the arrays or loaded, expanded and saved by the Audio460680_PlaylistManager
 * service, whose results arrive as local broadcasts that swap in the manager's current playlist.
 * Broadcasts from the audio service drive the seek bar, time labels, title and play/pause buttons,
 * but only while the service holds this screen's playlist, as tested by isPlayingThisPlaylist.
 * onStart binds both services and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters. Context menu actions cover ringtone and alarm setting behind permission prompts,
 * sharing, track info dialogs and cache downloads.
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

public class Audio460680 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
     * REQUEST_WRITE_SETTINGS is the request code for the system write-settings screen, and
     * onActivityResult matches on it to resume a pending ringtone save.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet resolved. onCreate fills it from AppTheme, and the share actions pass it to
     * AppTheme.getAppName when there is no track text to share.
     */
    int themeId = -1;

    private static boolean initialized = true;

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the animation as soon as it assigns
     * refreshItem.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Clears progressWhenReady in every case, so a menu created later does not restart an
     * animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings every playback control in line with the bound service. The seek bar is looked up
     * again on each call because onStop clears the cached field. When the service plays this
     * playlist, the bar's max, progress and time labels come from the service. Otherwise the
     * controls are reset to zero and the "no track" title.
     */
    private void updateControls() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, nothing has been shown, or the "no track" placeholder is
                    // showing. Other text set earlier, for example by a broadcast, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitle(audioService.getNowPlayingText());
                    // A position of -1 from the service is treated as unknown and shown as 0:00
                    // with the bar at 0.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 is likewise shown as 0:00 for the total time.
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second refresh: progressRunnable reposts itself only
                        // while the service reports playing, so the loop ends on its own when
                        // playback pauses or stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call. Only changes made by the user act: the
                // service seeks only if it plays this playlist, while the current-time label
                // follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The pause button shows only if the service is playing; updatePlayPauseButtons
                // also checks that the playlist is this screen's.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reached when no service is bound yet or the service holds another playlist. The
                // bar is disabled so a drag cannot seek someone else's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));

                // Blinking is stopped here because the paused state no longer applies to this
                // screen.
                stopBlink();
                // Rebinds every row so the list reflects that this playlist is not the one in the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to the JSON file named in the extra.
     * The intent carries only the file name; the playlist object is handed over through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.action.SAVE", null, this, Audio460680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460680_playlist.json");
        Audio460680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When true, whichever of onServiceConnected or setupPlaylistAdapter first finds both a
     * playlist and a service plays track 0 and clears the flag.
     */
    private boolean playPending;

    /**
     * The blink may have left the time label INVISIBLE, so it is forced back to VISIBLE when the
     * timer stops.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the sharing sentence for one item and wraps it in R.string.listening_to. A titled
     * item gives "title (artist, album, year)", with empty parts and their commas left out. A
     * remote item gets its URI appended after a space. An untitled item uses its URI alone, and a
     * null item gives the format with an empty track.
     */
    private String buildListeningText(AudioItem item) {
        String track = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Each part counts only when non-null and non-empty. Example: artist "", album
                // "LP", year "1999" gives "Song (LP, 1999)", and year "1999" alone gives "Song
                // (1999)".
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one of the three parts is present, so a
                // bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum)
                            trackTitle = trackTitle + ", " + album;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            trackTitle = trackTitle + year;
                    } else {
                        trackTitle = trackTitle + album;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    }
                    trackTitle = trackTitle + ")";
                }

                // For remote items the link is part of what is shared, so the URI follows the
                // title.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    track = trackTitle + item.uri;
                }
                else {
                    track = trackTitle;
                }
            }
            else {
                // Without a title, a non-empty URI becomes the whole track text; if both are empty
                // the track text stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    track = item.uri;
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Asks the manager service to read the playlist file, passing maxAgeMillis so the service can
     * apply an age limit. onCreate passes 0 when restoring dialog state and 24 hours otherwise.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.action.LOAD", null, this, Audio460680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460680_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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
     * Takes in the manager service's results. A loaded or expanded playlist replaces the field,
     * gets the current repeat and shuffle modes, is reconciled with the service and shown in the
     * list. NOT_LOADED falls back to expanding from resources. An ERROR whose status is
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist. It is also true when the service has no playlist. The loaded playlist
                // is handed to the service only in that case, so a service busy with another
                // playlist keeps it.
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the stored preferences, or else the old
                // playlist or service, override whatever modes the loaded file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager shares its result through a static getter, not through the
                // broadcast's extras.
                Playlist original = Audio460680_PlaylistManager.getCurrentPlaylist();
                if (original != null) {
                    playlist = original;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    // Writes the adopted playlist back to the file, now carrying the reapplied
                    // modes and any current index that syncPlaylist set.
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        // The controls were just refreshed, so a paused track of this playlist
                        // needs its blinking time label started again.
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays. That path
                // later answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the write-back and control refresh;
                // the manager's own save after expanding was requested in expandPlaylist.
                boolean matchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio460680_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the expanded playlist is null, so the animation never stays on
                // after an expansion broadcast.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches no branch and is ignored. For ERROR, the status extra
                // holds the name of a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. STATE_CHANGED switches the controls,
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Everything is dropped unless the service holds this screen's playlist; this is also
            // false before the service binds, so early broadcasts are lost and updateControls in
            // onServiceConnected catches up.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The state extra carries the name of an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the pause button is already shown and the position starts
                    // from zero, so the user can stop a slow stream.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here. The title is cleared
                    // unless the "no track" placeholder is showing, which is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitle("");
                        break;
                    // updateControls resets max and position from the service and restarts the
                    // per-second progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // The current-time label blinks while paused until stopBlink runs on the next
                    // state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Rows are rebound after every state change so the list shows the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras give position 0.
                    int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the "no track" placeholder.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // When the service is stopped and something other than the placeholder is showing,
                // the new text is replaced with "", the same blank title the Stopped case leaves.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch and is ignored. An ERROR message, when present,
                // replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set by applyColors and painted on the music controls container.
     */
    private int backgroundColor;
    /**
     * The last text passed to setTitle. It is saved in instance state and compared with the "no
     * track" string to decide whether service text may overwrite it.
     */
    private String statusText;

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity getPreferences file that saveListState uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns the stored name or the OFF default whenever preferences exist. So
     * the playlist, service and OFF fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode: stored preference first, with SEQUENTIAL as the stored default,
     * then the playlist, the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Returns null only when preferences are unavailable, which is how getRepeatMode tells
     * "nothing stored" apart.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Redraws both indicator buttons from the resolved modes; called after the playlist or service
     * changes.
     */
    private void updateModeIcons() {
        setShuffleIcon(getShuffleMode());
        setRepeatIcon(getRepeatMode());
    }

    /**
     * Scrolls to the first completely visible row that saveListState recorded, or to 0 when
     * nothing was stored. It does nothing before the layout manager exists.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager!=null){
                layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Records the first completely visible row. NO_POSITION, which happens for an empty list or no
     * fully visible row, is stored as 0 so restoreListIndex gets a valid index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    // The player state and current track index are written only when a playlist
                    // exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Receives the bound audio service and reconciles it with this screen. The service's playlist
     * wins when it is the same playlist and not empty. The service gets ours when it has none or
     * an empty one. A different non-empty playlist in the service is left alone. Pending auto-play
     * is handled after that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and buttons match the service before
            // the playlists are reconciled.
            updateControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A null or empty service playlist counts as free and is replaced by this screen's
                // playlist.
                if (p != null && p.size() != 0) {
                    // Adopting the service's own instance keeps its current index and state, so
                    // the list marks the track the service is actually on.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service gets this playlist with autoplay off, so binding alone starts no
                    // sound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launch intent. The track plays only when the
                // service is stopped, or paused on a different playlist, so a playing track is
                // never cut off. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    // Pending play starts at track 0 once the service is ready.
                    playTrack(0);
                    playPending = false;
                }
            }

            // Runs even without a playlist, since the modes can come from preferences or the
            // service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True only between onServiceConnected and unbinding. serviceBinding, declared further down,
     * covers the time between bindService and the connection.
     */
    private boolean serviceBound = false;

    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * On connection the cache service switches to the shared cache file and merges this screen's
     * own cache file into it. Then a CacheSyncTask reconciles the list's cache entries. The task
     * is kept so onStop can cancel it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Order matters: the shared cache becomes active first, so mergeAndDelete has a target
            // for the per-screen entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460680_cache.dat");
            // Every connection starts a new sync task; onStop cancels the previous one before
            // unbinding.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460680.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // playlistLoader is cleared together with the binding flag.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * The gate for nearly every playback control. It is false when either side is null, and
     * otherwise the comparison is Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Runs on a worker thread and reads the activity's fields directly. It brings each playlist
     * item's cache entry in line with the files on disk and, when the service is bound, with the
     * service's playback state. It returns a Boolean saying whether any entry changed, so
     * onPostExecute refreshes the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a cache service or playlist nothing is checked and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // removeFromCache and autoPlay are the two cache settings, read once per run and
                // used under these names below.
                boolean removeFromCache = CacheSettings.isCacheEnabled();
                boolean autoPlay = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the download flags and the playing states are both
                // reconciled; the else branch further down only fixes download flags.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false. Then every
                    // PLAYING or STREAMING entry below is set to STOPPED, and no item gets a
                    // playing state.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // currentTrack marks the item the service is on; it only counts
                            // together with isCurrent.
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded entry keeps its flag only when removeFromCache is
                                // true and its file exists. Example: removeFromCache false clears
                                // the flag even though the file is present.
                                if (cacheItem.downloaded) {
                                    if (!(removeFromCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // when the setting is on and the file exists, and otherwise
                                    // falls back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (removeFromCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // QUEUED entries are queued again only when autoPlay is on, the
                                // item is downloadable and it is not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current track is set
                                // to STOPPED, so at most that one track keeps a playing state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoPlay && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. It is written even when
                            // the item had no cache entry before.
                            if (isCurrent && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the download flags are checked. continue skips
                    // setting changed when an entry was already consistent.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(removeFromCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (removeFromCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }

                                // Reached only after one of the flag or state updates above, so
                                // changed means a real write happened.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled run or one with no changes leaves the list untouched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled() || !changed.booleanValue())
                return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible while paused; stopBlink
     * makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * One Toast is kept and reused, so a new message replaces the text of the same toast object.
     */
    private Toast toast = null;

    /**
     * Both start as the same value; applyTheme replaces them with theme-derived colours, inactive
     * being a secondary shade of active.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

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
     * Chooses tint and drawable for the shuffle indicator. SHUFFLE keeps the current drawable with
     * the active tint; SEQUENTIAL and any other mode use the shuffle drawable with the inactive
     * tint.
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling each
     * when SHUFFLE is chosen. It then stores it under PLAYLIST_MODE, which getShuffleMode reads,
     * and shows the message as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may hold a different playlist; it still gets the new mode.
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffle;
            // The service's playlist is shuffled separately only if its order differs from this
            // screen's after the shuffle above, or this screen has no playlist.
            if(shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true))
                playerPlaylist.shuffle();
        }

        setShuffleIcon(shuffle);

        // The mode is stored even when neither playlist exists, so the choice applies to the next
        // playlist that loads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the active tint at the end. OFF and any other value show the repeat drawable with the
     * inactive tint.
     */
    private void setRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView replayButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (replayButton != null) {
            int color = inactiveColor;
            switch (repeat) {
                case OFF:
                    replayButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    replayButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    replayButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    replayButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    replayButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    replayButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            replayButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, whatever playlist it holds, and on this screen's
     * playlist. It updates the icon, stores REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if(audioService != null)
            audioService.setRepeatMode(repeat);
        if(playlist != null)
            playlist.repeatMode = repeat;

        setRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; in
     * every other case the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read by the blink runnable to set visibility, then flipped, so the label alternates on each
     * tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so posted runnables such as showTrackInfo's
     * dialog work run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sets retainingInstance before returning the support library's retained object; onPause sets
     * it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Text and scroll position for the track info dialog. showTrackInfo fills them,
     * onPrepareDialog renders them, and instance state keeps them so a recreated dialog shows the
     * same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog shows. It is saved as a
     * Parcelable, and a restored non-null value makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream info is fetched only when the item's URI differs from this value. It is restored
     * from and saved to instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Whether the resource arrays describe a playlist that the manager service must expand. When
     * false, onCreate builds the playlist in place and onStop and onRestart skip the manager.
     */
    private boolean playlistExpandable;

    /**
     * -1 means nothing to auto-play. Set from the launch intent on a fresh start and consumed by
     * onServiceConnected or setupPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * This screen's playlist. The manager receivers, onServiceConnected and onCreate replace it,
     * and the service may be holding the same instance.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is non-null exactly while registered. onStart registers only null ones, and
     * onStop unregisters and clears them, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The refresh menu item whose action view serves as the progress animation. It is null before
     * the menu exists or when the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Set when the animation was requested before the menu existed.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps the refresh item. It is true for an expandable playlist, and it is
     * saved with instance state.
     */
    private boolean refreshNeeded;

    /**
     * True puts share on the action bar; false removes it from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Cached seek bar used by the receivers and progressRunnable; onStop clears it and
     * updateControls or the Stopped case looks it up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set when the service connects and cleared in onDestroy. Binding is asynchronous, so most
     * handlers check for null before using it.
     */
    private AudioService audioService;

    /**
     * Set by the cache connection; actions fall back to sending intents to AudioCacheService when
     * it is null.
     */
    private AudioCacheService audioCacheService;

    final static String EVENT_NAME_SUFFIX = "_event";

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
    }

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A save request kept across permission prompts: type 1 ringtone, 2 notification, 3 alarm, the
     * same numbers as the context menu groups and permission request codes. Both are -1 when
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Each flag both adds its context menu entry and allows its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Static, so every instance of this screen asks the same gate.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Starts expansion of the playlist from the resource arrays by the manager service, which
     * saves the result to the JSON file and answers with PLAYLIST_EXPANDED. The refresh animation
     * runs until that broadcast or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        // The application context outlives this activity if the service finishes after the screen
        // is gone.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460680_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460680/playlist_120";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist, without tracks added here, carries name, modes and owner. It is
        // handed over through the manager's static current playlist, not through the intent.
        Audio460680_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460680_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460680_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460680_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460680_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460680_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on the first call, with this activity as click and context-menu
     * listener, and afterwards only swaps in the current playlist. Then it restores the scroll
     * position and handles pending auto-play with the same rules as onServiceConnected. Whichever
     * of the two first sees both a playlist and a service consumes the request.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio460680));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolling happens after the adapter holds the new data, so the stored index points into
        // the right list.
        restoreListIndex();
        if (playlist != null && audioService != null) {
            // A stopped service always starts the track; a paused one only if it holds another
            // playlist; a playing service is never interrupted.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                playPending = false;
            } else if (playPending) {
                // Same rules as above for the pending play of track 0.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        playTrack(0);
                    }
                }
                playPending = false;
            }
        }
    }

    /**
     * True while the track info dialog is open; OK and cancel clear it. It is saved so a recreated
     * screen reopens with a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and title state, and
     * obtains the playlist: from the manager when expandable, or built directly from resources.
     * Then it sets the volume stream, loads the banner and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460680_activity_title);
        // The controls are inflated into the stub before any control is looked up, since the
        // findViewById calls below need them.
        ViewStub viewControls = (ViewStub) findViewById(R.id.music_controls);
        if (viewControls != null) {
            viewControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls layout.
            viewControls.setInflatedId(View.NO_ID);
            View view = viewControls.inflate();
            if (view == null) {
                viewControls.setVisibility(View.GONE);
            }
        }

        // onClick handles all six controls wired here by their view ids.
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

        // The list is set up here and used elsewhere without null checks, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Kept in a field so saveListState and restoreListIndex can read and set the first visible
        // row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was interrupted, which forces a fresh playlist
        // load.
        boolean resumingPlaylist = false;

        if (themeId == -1) themeId = AppTheme.getThemeId(this);

        // Restores dialog, title and menu-animation state saved by onSaveInstanceState; a restored
        // title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                resumingPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        Intent intentFromCreation = getIntent();
        if (intentFromCreation != null && savedInstanceState == null) {
            autoPlayTrack = intentFromCreation.getIntExtra("AutoPlayTrack", -1);
            intentFromCreation.getBooleanExtra("fromNotification", false);
        }

        playPending = false;
        // When the manager is already loading or expanding, perhaps for an earlier instance of
        // this screen, no new request is sent and its broadcast will bring the playlist.
        if(!Audio460680_PlaylistManager.isLoadingOrExpanding(this)){
            // An expandable playlist is loaded from the saved file; otherwise it is built right
            // here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio460680_track_types,R.array.Audio460680_track_files);
            if(playlistExpandable){
                refreshNeeded = true;
                // 24 * (60 * 60 * 1000) = 86,400,000 ms, one day. It drops to 0 when a track info
                // dialog was open or being fetched.
                loadPlaylist(showingTrackInfo || resumingPlaylist ? 0 : 24 * (60 * 60 * 1000));
            } else {
                // Non-expandable path: the tracks are added synchronously and the adapter is set
                // up at once, with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460680/playlist_120";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio460680_track_files,
                        R.array.Audio460680_track_titles, R.array.Audio460680_track_descriptions,
                        R.array.Audio460680_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start during a running manager task, the expandable and refresh flags
            // have no saved state, so they are computed here.
            if(savedInstanceState==null){
                playlistExpandable = Playlist.isExpandable(this,R.array.Audio460680_track_types,R.array.Audio460680_track_files);
                refreshNeeded=playlistExpandable;
            }
            // An expansion in progress shows the refresh animation until its broadcast arrives.
            if(Audio460680_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; reloadAds loads it again there.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The display rotation at creation is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyTheme derive the colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Saves what onCreate needs to restore the track info dialogs, the title and the refresh
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is written only when a fetch is in progress, and onCreate reads its
        // presence as an interrupted fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is shown; otherwise no
        // offset is saved and restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // The three menu flags are saved so a recreated menu shows the same refresh item and
        // animation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio and cache services once per start cycle and registers the three receivers on
     * the in-process LocalBroadcastManager. It ends with updateControls, which shows the reset
     * state until the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still pending; onStop clears both
        // flags.
        if (!serviceBound && !serviceBinding){
            serviceBinding = true;
            // PLAYER_TYPE 0 is also sent with the play intents in this class.
            Intent intentService = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intentService.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both bindings start and end
            // together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A filter for each of the five audio service actions that AudioServiceReceiver checks.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            // Intents are matched against the DEFAULT category as well as the action.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the no-service state right away; onServiceConnected refreshes the controls again
        // once bound.
        updateControls();
    }

    /**
     * After returning from the background, an expandable playlist is brought up to date according
     * to the manager's stored status. EXPANDED triggers a new expansion, SAVED a reload with a
     * one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Non-expandable playlists come from resources and are not reloaded here.
        if(playlistExpandable){
            AdManager.refresh();
            // The status is the one the manager service stored; it is read here instead of waiting
            // for a broadcast.
            PlaylistStatus ps = Audio460680_PlaylistManager.readStatus(this);
            if(ps == PlaylistStatus.EXPANDED){
                expandPlaylist();
            } else if(ps == PlaylistStatus.SAVED){
                loadPlaylist(24 * (60 * 60 * 1000));
            }

        }

    }

    private boolean serviceBinding = false;

    /**
     * Releases everything onStart set up and saves the playlist first if the manager is idle.
     * Cached views are cleared so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is still saving or expanding, since that run will
        // write the file itself.
        if(playlistExpandable){
            if(!Audio460680_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // cancel(true) interrupts the sync task, and its loops stop at the next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is pending, so no connection outlives the stop.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistered in onStop so no broadcast updates the UI while the screen is stopped.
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

        // The views are looked up again after restart, since the cached references may be stale.
        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so a recreated menu does not start the animation.
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer before the
     * activity is torn down.
     */
    @Override
    public void onDestroy() {

        // Cancelling the fetch keeps its callback from posting a dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Stopping the timer ends the runnable's changes to the time label's visibility.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * A tap on a row plays that track.
     */
    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getString(R.string.Audio460680_activity_title);
    }

    /**
     * False for null; otherwise true whenever the string differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the position, and onContextItemSelected reads both back. Groups: 6 track info, 1
     * ringtone (phones only), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get an empty menu.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only for an actual item; a null item gets the generic header.
            menu.add(6,
                    position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A device without a phone radio cannot take a ringtone, so the entry is hidden there.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio460680_activity_title);
    }

    /**
     * Ads are decided by the shared static gate, queried under the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the parent's reload, the banner is loaded again into the same layout onCreate used.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives a fetch result from a task callback and does the UI work on the handler. It builds
     * the title, with the stream's song title after a blank line when there is one, and a stream
     * block of status, listeners, peak, maximum and bitrate. Then it swaps the progress dialog for
     * the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // handler is final and assigned at construction, so this check never stops the post.
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed so a later showDialog builds a fresh one and
                // starts a new fetch.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcastDescription;
                // The empty metadata object is compared by reference and treated like null: title
                // only and no stream block.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    // The platform line separator goes between the title lines and the stream
                    // lines.
                    String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                            item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                            : item.title;
                    // A status other than 0 shows "online", 0 shows "offline"; each count is
                    // formatted into its own string resource.
                    shoutcastDescription =
                            getString(metadata.status != 0 ?
                                            R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                                    + lineSeparator

                                    + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                                    + lineSeparator

                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                    + lineSeparator

                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                    + lineSeparator

                                    + getString(R.string.metadata_bitrate, metadata.bitrate)
                    ;
                } else {
                    // Without metadata, the title alone is shown and the stream section stays
                    // empty, so onPrepareDialog hides it.
                    trackInfoTitle = item.title;
                    shoutcastDescription = "";
                }
                trackInfoShoutcast = shoutcastDescription;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // Artist, album and year were just blanked, so only title, stream block and
                // description can appear.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // Set before showDialog so onPrepareDialog fills the dialog instead of returning
                // early.
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Sets a ringtone, notification or alarm sound from a track once external storage may be
     * written. Without the permission it asks for it, showing a rationale first when the system
     * suggests one, and stops. onRequestPermissionsResult finishes the job. With the permission it
     * maps 1, 2 and 3 to RingtoneManager types and clears the pending request.
     */
    private void saveWithPermission(final int type, int track) {
        pendingType = type;
        pendingTrack = track;
        // The type and track are stored first so the permission callbacks know what to set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog clears the request on Cancel, back or any other button, and
            // requests the permission on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The save type doubles as the request code, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio460680.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the system prompt is shown directly; its result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Type 1 is a ringtone, 2 a notification sound, 3 an alarm; other values change nothing.
        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is done, so nothing is left pending for the callbacks.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Below API 23 (M) no run-time grant exists for system settings; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The request
     * stays pending until onActivityResult, and declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int type, int track) {
        pendingType = type;
        pendingTrack = track;
        showMessageDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings page of this package instead
                                // of the full list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                // REQUEST_WRITE_SETTINGS lets onActivityResult resume the save.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Back from the write-settings screen: if the grant was given, the pending save continues
     * through saveWithPermission, which may still ask for storage permission. Otherwise the
     * request is dropped. Other request codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cleared request is not resumed.
                if (pendingType != -1 && pendingTrack != -1) {
                    saveWithPermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a save after the storage permission prompt. The request code is the save type, and
     * the track comes from pendingTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes this screen does not use are passed to the parent.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and also for codes
        // passed to the parent.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Receives colour and theme values; -1 for color leaves the controls' background unchanged.
     */
    @Override
    protected final void applyColors(int color, int theme) {
        // The colour is kept in backgroundColor and painted on the music controls container.
        if (color != -1) {
            backgroundColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(backgroundColor);
        }
        // The theme argument goes on to applyTheme, which uses it as the active colour unless it
        // is -1.
        applyTheme(theme);
    }

    /**
     * Chooses the active colour and tints the controls. -1 takes the text colour of the toolbar
     * theme when that attribute is set, and keeps the previous active colour when it is not; any
     * other value is used directly. The inactive colour is a secondary shade of the active one, or
     * equal to it without a toolbar theme.
     */
    private void applyTheme(int theme) {
        // The local themeId here is the toolbar theme's resource id and shadows the field.
        if (theme == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = theme;
            }
        }
        else {
            activeColor = theme;
        }

        // The default for inactive is the active colour itself, used when no toolbar theme is
        // found.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, prev, next, the title and both time labels get the active colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat indicators start with the inactive colour; setShuffleIcon and
        // setRepeatIcon tint them again from the current modes.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * True only in MEDIA_MOUNTED; a read-only mount reports a different state and counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted ()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position. If the
     * service's playlist does not match the field playlist and is a different playlist from the
     * loaded one, the service is left alone. Otherwise the index of the service's current item is
     * carried into the loaded copy, the playback state is copied, and the loaded playlist goes to
     * the service.
     */
    private void syncPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare runs before the comparisons that follow.
                Playlist.prepare();
                // When the service's playlist matches the field, the loaded playlist's own index
                // is kept and the block is skipped.
                if (!current.matches(playlist)) {
                    // A service holding an unrelated playlist keeps it, and the loaded one is not
                    // handed over.
                    if (!current.isSamePlaylist(loaded))
                        return;
                    // Starts from the service playlist's own index and keeps it when the item
                    // there is the service's current item.
                    int index = current.getCurrentIndex();
                    // Example: the service index is 3 but the item at 3 is not what the service
                    // plays, perhaps after a reorder. The item is then searched in the loaded
                    // list, first by item and then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // indexOf looks for the item itself; the URI search runs only if that
                            // returns -1.
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The state is copied whenever the service has a playlist, even when the index was
                // not reconciled.
                loaded.playerState = audioService.getState();
            }
            // A service with no playlist gets the loaded one directly.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id the action.
     * Groups 1-3 check write-settings access and then storage permission. 4 shares, 6 fetches
     * track info, 11-13 start, queue or cancel downloads, 14-15 play, 16-17 pause or stop the
     * current track, 18 restarts it and 19 deletes its cache. Other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A position of -1 is passed to the parent.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            // Write-settings access comes first; the storage permission check follows in
            // saveWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the sentence from buildListeningText as plain text, or shows a toast when
            // there is no playlist or no item at the position.
            case 4:
                if (shareEnabled) {
                    Intent send = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareText = buildListeningText(trackItem);
                            // An empty sentence falls back to "listening to" with the app's name.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this,themeId));
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (send != null)
                        startActivity(send);
                }
                break;
            // Stores the item, then shows the progress dialog; onPrepareDialog starts the fetch
            // for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads a track and plays it when done. A PendingIntent to AudioService's PLAY
            // action carries the index, playlist id, manager prefix and title, plus a nested
            // PendingIntent to reload the playlist file. The download request gets the PLAY
            // PendingIntent to fire when finished.
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A new request code for each PendingIntent, so the two created here are
                        // kept apart from each other and from earlier ones.
                        int playIntentId = IdGenerator.next();
                        Context context = this;
                        Playlist p = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, context, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (p != null)
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460680_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        // The nested load intent lets the audio service reload the saved playlist
                        // when it needs it.
                        Intent managerIntent = Audio460680_PlaylistManager.createLoadIntent(this, "Audio460680_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent intent = PendingIntent.getService(context, playIntentId, playIntent, 0);

                        // A null PendingIntent shows an error toast and no download starts.
                        if (intent == null) {
                            int messageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, intent);
                            }
                            else {
                                // Uses the application context, like the other cache service
                                // intents here.
                                Intent request = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                request.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                                request.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                request.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", intent);
                                startService(request);
                            }

                            eventName();
                            getString(R.string.Audio460680_activity_title);
                        }
                    }
                }
            }
            break;
            // Queues a download without playing. Only downloadable items that are not live streams
            // qualify.
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                        else {
                            Intent request = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            request.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                            request.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(request);
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
            break;
            // Both groups play the track at the position.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getString(R.string.Audio460680_activity_title);
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current index; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    // Autoplay is turned off before the pause intent is sent.
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Same check as pause, but sends the stop action.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restarts a track: the current track seeks to 0 and its cached size is reset; for any
            // other row only the size is reset, and only with a bound cache service. The list is
            // refreshed when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isPlayingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // A bound cache service deletes directly; otherwise a DELETE intent carries the URI.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && audioCacheService != null) {
                        audioCacheService.deleteCache(trackItem.uri);
                    }
                    else if (trackItem != null) {
                        Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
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

    /**
     * Inflates the options menu, places or removes share, and keeps the refresh item only when
     * refreshNeeded. A refresh animation requested before the menu existed starts now. The result
     * comes from the parent's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareInMenu false removes share entirely; true pins it to the action bar with its icon.
        boolean useOverflow = !shareInMenu;
        if (useOverflow) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // refreshItem is assigned before startRefreshAnimation, which needs it to expand the
        // action view.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Creation is delegated to the parent's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu. Items marked handled return true; the shuffle items and unknown
     * ids return whatever super.onOptionsItemSelected gives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so the refreshed list can scroll back
            // to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio460680_activity_title);
                handled = true;
                break;
            // The shuffle items change the mode without a toast and leave handled false, so the
            // parent also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist; without one the item is passed to the parent.
            case R.id.repeat_mode_off:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Builds share text from the service when it has a prepared track. The now-playing
            // text, unless it is the placeholder, is wrapped in "listening to", and a remote
            // item's URI is appended. Otherwise the text comes from this playlist's current item,
            // and an empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                // A service playing another playlist still provides the text here;
                // isPlayingThisPlaylist is not checked.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items add their link after a space, the same way buildListeningText
                    // does.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has nothing prepared and this playlist has a
                    // current index.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                // Example: nothing prepared and no current index leaves "", so the app name is
                // shared.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this,themeId));

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(send);

                handled = true;
            }
            break;
            // Sends the stop action to the service, whatever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Unhandled items go to the parent.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the resolved modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // OFF and any unlisted mode check repeat_mode_off.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int  repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode playlistMode = getRepeatMode();
                switch (playlistMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A String argument picks this private overload over Activity.setTitle(CharSequence), so it
     * sets the track title view and statusText, not the window title.
     */
    private void setTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * Cached title view; playTrack and onStop clear it so setTitle looks it up again.
     */
    private TextView titleView;

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index. Prev and next go through the service when it plays this playlist, and otherwise only
     * move this playlist's index. Shuffle toggles, and repeat steps OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // The service takes this playlist even if it was playing another one.
        if (viewId == R.id.play) {
             if (audioService != null){
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio460680_activity_title);
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // Only when the service plays this playlist does the previous action go to it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Otherwise only the index moves and the rows are rebound; nothing plays until
                // Play is pressed.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Treated as a manual step by Playlist.next.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off on a tap.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each tap advances one step; the toast names the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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
     * The view is looked up once and cached; without it the text is dropped.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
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
     * Plays a row. The index is set on the playlist first. Without an adapter item at the
     * position, the method returns at this point with the index already moved. With a service, the
     * playlist, start position 0 and autoplay off are set before the PLAY intent with the index.
     * Unbound, it binds with the same intent; bound, the controls refresh.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter, so the row being shown decides whether anything
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        // Without a service the play request is not sent; only the index changed.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is looked up again on the next setTitle.
            titleView = null;
            // When not bound, binding with the play intent lets onServiceConnected refresh the
            // controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * True when no TelephonyManager is available or the phone type is not NONE. It hides the
     * ringtone entry and blocks ringtone setting on devices without a phone radio.
     */
    private boolean isPhone() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives the name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
     * phone or a non-ringtone type. Then it starts SetRingtoneService with the item, the playlist
     * folder and the type. Each failed check shows a toast for that case.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // On a device without a phone radio only notification and alarm sounds can
                        // be set.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Creates each managed dialog once per id until removeDialog. The info dialog's inflated view
     * is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. The
     * progress dialog's cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
            // dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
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
            // Indeterminate, since the fetch reports no progress.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a fetch is running. The dialog is removed so the next
                        // request builds a new one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs on every showDialog, including when dialogs are restored after recreation. For the info
     * dialog it fills each section and hides its heading, line and text when empty. For the
     * progress dialog it starts the fetch task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Returns early when the dialog is not meant to show or its view is gone, leaving
                // earlier content in place.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description use the same pattern: all three
                // views show with text, all three go GONE when empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset, or 0 from showTrackInfo, is applied in a posted
                        // runnable after the dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts a fetch for the pending item. A live stream uses StreamInfoTask when its URI
            // passes isNewBadHtml, and otherwise shows info without metadata. An asset uses
            // AssetInfoTask on an opened descriptor, and anything else RemoteInfoTask. Each task
            // reports through a listener that calls showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Captured in a final local so the listeners below use this item even if the field
                // changes.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Only live streams can return stream metadata for showTrackInfo.
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the network fetch and shows the item
                        // without metadata.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        // Shows the item with empty metadata, so only title and description
                        // appear.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    // The listener for assets and remote items passes empty metadata whatever the
                    // task returns, so only the item's own title and description are shown.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is set. Folder
                    // "music" with URI "a.mp3" opens "music/a.mp3". Before the playlist has
                    // loaded, the screen's own folder is used.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            // The string literal is the screen's own folder, used while no
                            // playlist exists.
                            String assetFolder = playlist != null ? playlist.folder : "Audio460680/playlist_120";
                            // An empty or null folder leaves the URI as it is.
                            if (assetFolder != null && !"".equals(assetFolder))
                                url = assetFolder + "/" + url;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            return;
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the progress dialog
                            // removal is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset, non-stream items are fetched by URI.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                }
                else {
                    // No pending item, for example after a cancel during recreation, so the
                    // progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
                break;
        }
    }

    /**
     * Per-second progress update started by updateControls. It reschedules itself only while the
     * service plays, so it stops when playback stops, the service is gone, or onStop cleared
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                // A position of -1 shows 0:00 in the label.
                int pos = audioService.getCurrentPosition();
                seekBar.setProgress(pos);
                setCurrentTime(pos != -1 ?
                        TimeFormatter.format(pos) : "0:00");

                // Reposts on the seek bar's own queue, so it runs on the UI thread like the first
                // post.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
