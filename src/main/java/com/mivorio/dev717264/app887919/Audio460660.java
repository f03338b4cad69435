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

/**
 * Serves as its own click listener for the player buttons, and as both the context-menu listener
 * and the item-click listener that refreshAdapter hands to PlaylistAdapter, so row taps and long
 * presses land in onItemClick and onCreateItemContextMenu below.
 */
public class Audio460660 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean autoStart = true;
    /**
     * Static, so one checker is shared by every instance of this screen; shouldShowAds asks it
     * with the key none.
     */
    private static MivorioActivity.AdGate licenseChecker = new MivorioActivity.AdGate();
    /**
     * Holds the last background color applied to the music_controls bar; applyColors leaves it
     * unchanged when passed -1.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with R.string.no_track to tell
     * that text from a real title, and it is saved under StatusText so a recreated activity shows
     * the same line before the service reconnects.
     */
    private String trackTitle;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; null before the first bind
     * completes, so every use checks it first. onServiceDisconnected does not clear it.
     */
    private AudioService playbackService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, null until cacheConnection connects. Code that needs it falls back to
     * explicit AudioCacheService intents while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, which also ends its
     * loop early through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled from the info fields
     * each time onPrepareDialog runs.
     */
    private View infoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState while the dialog shows
     * and reapplied after layout in onPrepareDialog; 0 otherwise.
     */
    int infoScrollY;
    /**
     * Info dialog contents. showTrackInfo writes them on the main thread, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog for dialog 2 turns each null or
     * empty one into a hidden section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. Non-null from the context-menu request until a result or
     * failure, and saved as a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream reported as not authorized. hasNewHtml compares against it so such a
     * stream is not fetched again, and the not_authorized toast shows once per uri.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be expanded through the playlist
     * manager; it decides whether onStop saves, onRestart reloads and the menu keeps its refresh
     * entry.
     */
    private boolean hasExpandablePlaylist;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it false
     * and the auto-play paths only ever clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view doubles as a progress indicator; null before the options
     * menu exists or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
     * and the value survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set from hasExpandablePlaylist in onCreate
     * and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be on screen; cleared when the user closes it and
     * restored from saved state.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. onServiceConnected may replace it with the service's own
     * playlist object, and the manager receiver with the shared playlist after a load or
     * expansion.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView totalText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id from AppTheme, read once in onCreate; it names the app in share text when no track
     * text is available.
     */
    int sourceIndex = -1;
    /**
     * Sound request waiting on a permission step: the request code (1, 2 or 3) here and the track
     * position below. -1 means none, and every end of the permission chain resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Main tint for the player controls and active indicators; applyThemeColor replaces this
     * initial value.
     */
    private int shuffleColor = -0x20000001;
    /**
     * Secondary tint for inactive shuffle and repeat indicators; applyThemeColor starts it from
     * the main tint.
     */
    private int repeatColor = -0x20000001;
    /**
     * bindRequested is set when bindService is called and serviceBound once the playback service
     * connects. onStart binds only when both are false and onStop unbinds when either is true, so
     * each start binds at most once.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries, consulted both when
     * building the context menu and when handling its selections.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Pins the share action to the action bar; when false the share entry is removed from the
     * options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink: the next blinkTimer tick shows the elapsed time when true and
     * hides it when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it by the
     * info-task callbacks run where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent under AutoPlayTrack, read only on a fresh
     * start; -1 means none. Whichever of refreshAdapter and onServiceConnected first sees both a
     * playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Expands the refresh action view to show activity. Before the menu exists the request is
     * stored instead, so a call from onCreate is not lost.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred request, so a later
     * menu creation does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on each call because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a bound service holding this screen's playlist drives the controls; any other
            // state falls through to the idle reset below.
            if (playbackService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playbackService.isPrepared()) {
                    seekBar.setMax(playbackService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no title was set, or the no_track text is showing, so text from
                    // a broadcast is not overwritten. playTrack clears titleText to force the
                    // replacement.
                    if (titleText == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    String elapsed;
                    int elapsedTime = playbackService.getCurrentPosition();
                    // -1 is treated as an unknown position. Example: 75000 ms is shown through
                    // TimeFormatter at progress 75000, while -1 shows 0:00 at progress 0.
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        elapsed = TimeFormatter.format(elapsedTime);
                    } else {
                        seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    setElapsedTime(elapsed);
                    int duration = playbackService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second polling in seekRunnable, which keeps reposting
                    // itself while the service plays.
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and the service is moved only while it holds this
                // playlist; the elapsed label follows the thumb either way. Programmatic
                // setProgress calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playbackService != null) {
                            if (isPlayingThisPlaylist()) {
                                playbackService.seekTo(progress);
                            }
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(playbackService.isPlaying());
                return;
            }
            // Idle state: disabled seek bar at 0, play button shown, zero times, the no_track
            // title and no blink.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setElapsedTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // Rebinds every row so the list reflects that this playlist is not the one in the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to Audio460660_playlist.json. The
     * playlist goes through the manager's static shared slot, which is set before startService so
     * it is in place when the SAVE request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.action.SAVE", null,
                this, Audio460660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460660_playlist.json");
        Audio460660_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and forces the elapsed time visible, since the blink may have stopped
     * while the text was INVISIBLE. Does nothing until elapsedText has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && elapsedText != null) {
            blinkTimer.stop();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line for one item. With a title, any of artist, album and year follow in
     * parentheses, comma-separated in that order. Example: title Song, artist Band, no album, year
     * 1999 gives Song (Band, 1999). Without a title the uri alone is used, and with neither the
     * value is empty. The value is always wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String value = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String str2 = audioItem.artist;
                String str3 = audioItem.album;
                String str4 = audioItem.year;
                boolean hasArtist = str2 != null && str2.length() > 0;
                boolean hasAlbum = str3 != null && str3.length() > 0;
                boolean hasYear = str4 != null && str4.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String str5 = title + " (";
                    if (hasArtist) {
                        str5 = str5 + str2;
                        if (hasAlbum) {
                            str5 = str5 + ", " + str3;
                        }
                        if (hasYear) {
                            str5 = str5 + ", " + str4;
                        }
                    } else if (hasAlbum) {
                        str5 = str5 + str3;
                        if (hasYear) {
                            str5 = str5 + ", " + str4;
                        }
                    } else if (hasYear) {
                        str5 = str5 + str4;
                    }
                    title = str5 + ")";
                }
                // Remote items append the uri after a space, so a shared line also carries the
                // stream address.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                value = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                value = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, value);
    }

    /**
     * Asks the playlist manager to read the saved playlist with a maximum age in milliseconds;
     * callers pass 86400000, one day, or 0 from onCreate when the info dialog was involved. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.action.LOAD", null,
                this, Audio460660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460660_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Ends an info fetch: clears the pending task and item at once, then posts the dialog work to
     * the main thread, where the progress dialog is removed, the info fields are filled and dialog
     * 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            Runnable r3 = new Runnable() {
                @Override
                public final void run() {
                    String statusText;
                    Audio460660.this.removeDialog(3);
                    // Compared by reference, so only the instance TrackMetadata.empty() returns
                    // counts as no data. In that case only the item title shows and the status
                    // text stays empty, which hides that section.
                    if (meta == null || meta == TrackMetadata.empty()) {
                        Audio460660.this.infoTitle = item.title;
                        statusText = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title; the status block lists online state, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        Audio460660.this.infoTitle = meta.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + meta.getSongTitle() : item.title;
                        statusText = Audio460660.this.getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audio460660.this.getString(R.string.metadata_current_listeners, Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners)) + lineSep + Audio460660.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(meta.peakListeners)) + lineSep + Audio460660.this.getString(R.string.metadata_max_listeners, Integer.valueOf(meta.maxListeners)) + lineSep + Audio460660.this.getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate));
                    }
                    Audio460660.this.infoShoutcast = statusText;
                    // Stream info has no artist, album or year, so those sections are emptied
                    // rather than left over from an earlier item.
                    Audio460660.this.infoArtist = "";
                    Audio460660.this.infoAlbum = "";
                    Audio460660.this.infoYear = "";
                    Audio460660.this.infoDescription = item.description;
                    Audio460660.this.infoScrollY = 0;
                    Audio460660.this.showingTrackInfo = true;
                    Audio460660.this.showDialog(2);
                    Audio460660.this.hasNewHtml(item.uri);
                }
            };
            this.handler.post(r3);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the main tint; SEQUENTIAL and any other mode
     * reset the icon and take the secondary tint, marking the indicator inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * PLAYLIST_MODE preference. Switching to SHUFFLE reorders the local list immediately. The
     * toast is optional; menu selections pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (this.playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.playbackService != null) {
            servicePlaylist = this.playbackService.getPlaylist();
        }
        // The service's copy gets the same mode, and in SHUFFLE it is reshuffled only when there
        // is no local playlist or hasSameOrder reports that its order differs from the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows and
                // before any later getShuffleMode call reads it.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the secondary tint; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both with the main tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * stores the mode under REPEAT_MODE, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.playbackService != null) {
            this.playbackService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or an outside touch goes to cancelListener instead. Callers use both to clear pending
     * state on anything but OK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when this playlist is the one
     * playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough: a service playing some other playlist still shows the
        // play button here. Views are looked up lazily and left alone if missing.
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, resolved by the cache
     * service, exists on disk. Called from CacheSyncTask's background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the one last reported as not authorized; a null
     * uri gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Last step before setting a sound: stores the request, then explains and asks, asks directly,
     * or acts at once when WRITE_EXTERNAL_STORAGE is already granted. The request code doubles as
     * the permission request code, so onRequestPermissionsResult maps it the same way.
     */
    private void checkStoragePermission(int requestCode, int position) {
        this.pendingRingtoneType = requestCode;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button abandons the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed rather than a fresh one so the
                                // callback gets the same code the menu chose.
                                ActivityCompat.requestPermissions(Audio460660.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio460660.this.pendingRingtoneType);
                                return;
                            default:
                                Audio460660.this.pendingRingtoneType = -1;
                                Audio460660.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460660.this.pendingRingtoneType = -1;
                        Audio460660.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt appears directly; the pending fields
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to types 1, 2 and 4, the values of RingtoneManager.TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM, which getRingtoneTypeName names.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    /**
     * One Toast is reused, so rapid messages replace the text instead of queueing. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Explains, then opens the system page where the user can let this package modify system
     * settings, with request code 50. onActivityResult resumes the chain from the stored type and
     * position; any other button or a cancel drops them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int pos) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingPosition = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        Audio460660.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio460660.this.pendingRingtoneType = -1;
                        Audio460660.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio460660.this.pendingRingtoneType = -1;
                Audio460660.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Looks up the total-time view once and caches it; a missing view is skipped.
     */
    private void setTotalTime(String timeString) {
        if (this.totalText == null) {
            this.totalText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalText != null) {
            this.totalText.setText(timeString);
        }
    }

    /**
     * Sets the control tints. -1 derives the main tint from the text color of the toolbar theme,
     * keeping the previous tint when the theme attribute is missing; any other value is used as
     * given. The secondary tint is derived from the toolbar theme and the main tint, or equals the
     * main tint without a theme. Buttons, title and times take the main tint; the shuffle and
     * repeat indicators take the secondary one.
     */
    private void applyThemeColor(int color) {
        if (color != -1) {
            this.shuffleColor = color;
        } else {
            color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (color != 0) {
                this.shuffleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
            }
        }
        this.repeatColor = this.shuffleColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.shuffleColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.shuffleColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.shuffleColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.shuffleColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for type 1 a device with telephony. Each failure shows its own long toast; success hands
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int which, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem itemToSet;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(which)) {
                    itemToSet = this.playlist.getItem(which);
                } else {
                    itemToSet = null;
                }
                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private void setElapsedTime(String timeString) {
        if (this.elapsedText == null) {
            this.elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (this.elapsedText != null) {
            this.elapsedText.setText(timeString);
        }
    }

    /**
     * Zeroes the seek bar and elapsed label when playback stops, looking the seek bar up again if
     * onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    /**
     * Starts a track: marks it current locally, hands the playlist to the service with start
     * position 0 and auto-play off, and sends the play action with the index. The item is read
     * from the adapter, so nothing is sent without an adapter row or a bound service.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem audioItem;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.playbackService != null) {
            this.playbackService.setPlaylist(this.playlist);
            this.playbackService.startPosition = 0;
            this.playbackService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view lets refreshPlaybackUi replace the title with the
            // service's now-playing text.
            this.titleText = null;
            // When the service is not connected, a fresh bind is requested; onServiceConnected
            // then refreshes the UI.
            if (this.serviceBound) {
                refreshPlaybackUi();
                return;
            }
            this.bindRequested = true;
            bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Adopts the given playlist in the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.playbackService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist matching the local one, the new
                // playlist's index is left as is. Otherwise the handover happens only for the same
                // playlist, and its index is recomputed.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when its item is the one the service is
                    // playing; otherwise the playing item is looked up in the new playlist, by
                    // item and then by uri. Example: the service plays uri X, which sits at index
                    // 5 after an expansion, so the new playlist's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.playbackService.getCurrentItem())) {
                        AudioItem currentItem = this.playbackService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track that cannot be found (-1) leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reports the same state the
                // service has.
                newPlaylist.playerState = this.playbackService.getState();
            }
            this.playbackService.setPlaylist(newPlaylist);
            this.playbackService.startPosition = 0;
        }
    }

    /**
     * Stores the title even when the view is missing, so it is still saved and compared later.
     */
    private void setTrackTitle(String title) {
        this.trackTitle = title;
        if (this.titleText == null) {
            this.titleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Names a type for error toasts. Only 1, 2 and 4 reach it from this class; any other value
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Requests expansion of the track resource arrays into a full playlist. A base playlist
     * carrying name, source, saved modes and owner class goes through the shared slot, and the
     * intent carries the resource ids of the four parallel arrays and asks the manager to save
     * afterwards. Progress shows until PLAYLIST_EXPANDED, or an ERROR broadcast with
     * ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460660_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460660/playlist_101";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460660_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460660_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460660_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460660_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460660_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460660_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list and runs any pending auto-play. The adapter is created on
     * first use with this activity as both listeners and later only receives the new playlist. The
     * saved scroll position is reapplied on every call.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460660));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play waits for both a playlist and a service; the flags stay set so
        // onServiceConnected can act on them instead.
        if (playlist == null || playbackService == null) {
            return;
        }
        // An explicit track from the launch intent wins over autoPlayPending, which plays track 0.
        // Either plays only when the service is stopped, or paused on another playlist; a service
        // that is playing, or paused on this playlist, is left alone. Both flags are cleared in
        // every case, so auto-play happens at most once.
        if (autoPlayTrack >= 0) {
            boolean playingTrackList = playlist.isSamePlaylist(playbackService.getPlaylist());
            if (!playbackService.isStopped()) {
                if (!playbackService.isPaused() || playingTrackList) {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean playingTrackList = playlist.isSamePlaylist(playbackService.getPlaylist());
            if (!playbackService.isStopped()) {
                if (!playbackService.isPaused() || playingTrackList) {
                    autoPlayPending = false;
                    return;
                }
                playTrack(0);
                autoPlayPending = false;
                return;
            }
            playTrack(0);
            autoPlayPending = false;
        }
    }

    /**
     * One named preference file holds REPEAT_MODE and PLAYLIST_MODE, so any activity opening the
     * same name sees the same modes. Scroll position goes to getPreferences, which is private to
     * this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the local playlist, then the service, then OFF. getString
     * defaults to OFF's name, so a non-null preference file always yields a mode and the fallbacks
     * run only without one; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.playbackService != null) {
                repeatMode = this.playbackService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL; the stored PLAYLIST_MODE name must be a
     * ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.playbackService != null) {
                shuffleMode = this.playbackService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's own preferences, or row 0 if
     * none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index. Nothing is written until the layout manager
     * exists.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only; it says nothing about whether the service is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.playbackService == null || this.playlist == null) ? false : this.playlist.isSamePlaylist(this.playbackService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions skip the check and report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE means no telephony. A missing TelephonyManager counts as telephony being
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED, so read-only and every other state
     * count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * -1 for the background leaves the bar unchanged; the control color goes to applyThemeColor,
     * where -1 means a theme-derived tint.
     */
    @Override
    protected final void applyColors(int backColor, int controlColor) {
        if (backColor != -1) {
            this.backgroundColor = backColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(controlColor);
    }

    /**
     * Builds a track's long-press menu. Each entry's group id names the action for
     * onContextItemSelected and its item id carries the track index. Nothing is added for an
     * invalid index; the info entry needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item;
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio460660_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460660_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 returns from the write-settings page. The result code is ignored and
     * canWriteSettings is asked again; if allowed and a request is pending, the chain continues
     * with the storage permission, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingPosition != -1) {
                    checkStoragePermission(this.pendingRingtoneType, this.pendingPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands the local playlist to the service and starts it at the
     * current index, or 0 without a playlist. Prev and next move the service when it holds this
     * playlist; otherwise they only move the local current track and redraw the list, without
     * playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (this.playbackService != null) {
                    this.playbackService.setPlaylist(this.playlist);
                    this.playbackService.startPosition = 0;
                    Intent serviceIntent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio460660_activity_title);
                }
            } else if (v.getId() == R.id.pause) {
                if (this.playbackService != null) {
                    startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (this.playbackService != null) {
                    startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.playbackService.getPreviousAction(), null, this, this.playbackService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.playbackService.getNextAction(), null, this, this.playbackService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode getShuffleMode reads.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the track index, and
     * -1 marks an item that is not a track action. Groups 1 to 3 go through the write-settings
     * check and then the storage permission before a sound is set.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent shareIntent = null;
        AudioItem audioItem;
        int cacheQueueIntentId;
        RecyclerView.Adapter adapter;
        switch (group) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Share builds text from the selected item, falling back to the app name, and sends it
            // as a plain-text ACTION_SEND intent.
            case 4:
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTheme.getAppName(this, this.sourceIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", message);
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
                return true;
            // Track info: storing the item and then showing dialog 3 makes onPrepareDialog start
            // the fetch for it.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play, for downloadable non-live items only. A PendingIntent wrapping a
            // play request for this track, with playlist id, manager action prefix, title and a
            // second PendingIntent that reloads the saved playlist, is handed to the cache side to
            // fire later. Each PendingIntent gets a fresh IdGenerator request code, since
            // PendingIntents differing only in extras would otherwise match one another.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                        cacheQueueIntentId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent queueIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460660_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio460660_PlaylistManager.createLoadIntent(this, "Audio460660_playlist.json");
                        queueIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent intent2 = PendingIntent.getService(this, cacheQueueIntentId, queueIntent, 0);
                        if (intent2 != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, intent2);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", intent2);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio460660_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download without playing: queued directly when the cache service is bound, otherwise
            // sent as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                        if (this.cacheService == null) {
                            shareIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            shareIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                        } else {
                            this.cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                if (shareIntent != null) {
                    startService(shareIntent);
                }
                return true;
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio460660_activity_title);
                return true;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service holds; any other row is ignored.
            case 16:
                if (!(this.playbackService == null || this.playlist == null)) {
                    if (this.playlist.isSamePlaylist(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.playbackService.startPosition = 0;
                        this.playbackService.setAutoPlay(false);
                        shareIntent = new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass());
                    }
                }
                if (shareIntent != null) {
                    startService(shareIntent);
                }
                return true;
            case 17:
                if (!(this.playbackService == null || this.playlist == null)) {
                    if (this.playlist.isSamePlaylist(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.playbackService.startPosition = 0;
                        this.playbackService.setAutoPlay(false);
                        shareIntent = new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass());
                    }
                }
                if (shareIntent != null) {
                    startService(shareIntent);
                }
                return true;
            // Restart: for the current track of this playlist in the service, seeks to 0 and
            // resets the cached item size; for any other track the size is reset only when the
            // cache service is bound. The list is redrawn when either happened.
            case 18:
                if (!(this.playbackService == null || this.playlist == null)) {
                    boolean cacheAvailable;
                    String uri;
                    if (this.playlist.isSamePlaylist(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.playbackService.startPosition = 0;
                        this.playbackService.setAutoPlay(false);
                        this.playbackService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        cacheAvailable = true;
                    } else if (this.cacheService != null) {
                        uri = this.playlist.getUri(position);
                        cacheAvailable = true;
                        this.cacheService.setItemSize(uri, 0);
                    } else {
                        cacheAvailable = false;
                    }
                    if (cacheAvailable && (adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Delete the cached file: direct when the cache service is bound, otherwise through a
            // DELETE intent.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            shareIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                        } else {
                            this.cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                if (shareIntent != null) {
                    startService(shareIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen and starts getting a playlist. The music controls stub is inflated before
     * any control lookup, since the buttons live in that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460660_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its own layout instead of taking one from the
            // stub.
            vs.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in the same fields updatePlayPauseButtons uses, so its later calls
        // skip the lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // sourceIndex is -1 only on first creation, so the theme id is read once.
        if (this.sourceIndex == -1) {
            this.sourceIndex = AppTheme.getThemeId(this);
        }
        boolean hasOldTrackInfo = false;
        // Restores the info-dialog state and menu flags saved by onSaveInstanceState, and
        // reapplies the saved title.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasOldTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasOldTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.trackTitle = savedInstanceState.getString("StatusText");
            if (this.trackTitle != null) {
                setTrackTitle(this.trackTitle);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.hasExpandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // The auto-play request from the intent applies only on a fresh start, so recreation does
        // not replay it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing new is started here; progress shows only while it expands.
        if (Audio460660_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.hasExpandablePlaylist = Playlist.isExpandable(this, R.array.Audio460660_track_types, R.array.Audio460660_track_files);
                this.needRefresh = this.hasExpandablePlaylist;
            }
            if (Audio460660_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Otherwise an expandable playlist is loaded from the saved file, and a plain one is
            // built straight from the four resource arrays and shown at once.
            this.hasExpandablePlaylist = Playlist.isExpandable(this, R.array.Audio460660_track_types, R.array.Audio460660_track_files);
            if (this.hasExpandablePlaylist) {
                long maxAgeMillisecs;
                this.needRefresh = true;
                // A maximum age of 0 instead of one day is passed when the info dialog was showing
                // or a fetch was pending before recreation.
                if (this.showingTrackInfo || hasOldTrackInfo) {
                    maxAgeMillisecs = 0L;
                } else {
                    maxAgeMillisecs = 86400000L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460660/playlist_101";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio460660_track_files, R.array.Audio460660_track_titles, R.array.Audio460660_track_descriptions, R.array.Audio460660_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        // The volume keys change media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the control tints from the theme until applyColors supplies a color.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel so it is not restored
     * later. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the pending task
     * and removes the dialog so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio460660.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio460660.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio460660.this.pendingTask != null) {
                            Audio460660.this.pendingTask.cancel(true);
                            Audio460660.this.pendingTask = null;
                            Audio460660.this.pendingItem = null;
                            Audio460660.this.removeDialog(3);
                        }
                    }
                });
                return p;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry is either pinned to the action bar with its icon or removed. The refresh
     * entry is kept only when needRefresh is set, and a deferred progress request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself is released
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.playbackService = null;
        super.onDestroy();
    }

    /**
     * Actions set handled when they finish the work. The repeat items need a playlist, and the
     * shuffle items leave handled false, so their return value comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so the expanded list can return to it through
                // refreshAdapter.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460660_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // Share text comes from the prepared service when there is one: its now-playing
                // text wrapped in listening_to, with the no_track text dropped, plus the uri for
                // remote items. Otherwise it comes from the local current item. An empty result
                // falls back to the app name.
                String playbackStatus = "";
                String streamTitle;
                if (this.playbackService == null || !this.playbackService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        playbackStatus = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    streamTitle = this.playbackService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0) {
                        if (streamTitle.equals(getString(R.string.no_track))) {
                            streamTitle = "";
                        } else {
                            streamTitle = getString(R.string.listening_to, streamTitle);
                        }
                        playbackStatus = streamTitle;
                    }
                    AudioItem currentItem = this.playbackService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playbackStatus.length() > 0) {
                            playbackStatus = playbackStatus + " ";
                        }
                        playbackStatus = playbackStatus + currentItem.uri;
                    }
                }
                if (playbackStatus.length() == 0) {
                    playbackStatus = getString(R.string.listening_to, AppTheme.getAppName(this, this.sourceIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", playbackStatus);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode2, null);
                break;
            case R.id.stop:
                if (this.playbackService != null) {
                    startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position on every pause, so the list reopens near the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 3 starts the info fetch for pendingItem; dialog 2 fills the info view from the info
     * fields. Each fetch ends through showTrackInfo or a posted toast, both of which remove dialog
     * 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask unless the uri was already reported as not
                    // authorized, in which case an empty result shows at once.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    final AudioItem item = audioItem;
                                    // Any metadata other than the empty instance is shown in full;
                                    // the empty instance still opens the dialog, with only the
                                    // title.
                                    final int status = metadata != TrackMetadata.empty() ? 1 : 4;
                                    switch (status) {
                                        case 1:
                                            Audio460660.this.showTrackInfo(item, metadata);
                                            return;
                                        case 4:
                                            Audio460660.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                            return;
                                        case 6:
                                            if (Audio460660.this.handler != null) {
                                                Audio460660.this.handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Audio460660.this.removeDialog(3);
                                                        if (!audioItem.uri.equals(Audio460660.this.lastBadHtml)) {
                                                            Toast.makeText(Audio460660.this.getApplicationContext(), R.string.not_authorized, Toast.LENGTH_LONG).show();
                                                            Audio460660.this.lastBadHtml = audioItem.uri;
                                                        }
                                                    }
                                                });
                                                return;
                                            }
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.pendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // Stream already marked not authorized: the dialog opens with the title
                        // only, without a new fetch.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    } else {
                        this.pendingItem = audioItem;
                        TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                final AudioItem item = audioItem;
                                // For files, empty metadata means failure: the progress dialog is
                                // removed and an error toast shown instead of the info dialog.
                                final int status = info != TrackMetadata.empty() ? 1 : 3;
                                switch (status) {
                                    case 1:
                                        Audio460660.this.showTrackInfo(item, info);
                                        return;
                                    case 3:
                                        if (Audio460660.this.handler != null) {
                                            Audio460660.this.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Audio460660.this.removeDialog(3);
                                                    Toast.makeText(Audio460660.this.getApplicationContext(), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Packaged assets are read through a file descriptor with AssetInfoTask;
                        // other items go by uri to RemoteInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                            this.pendingTask = assetTask;
                            try {
                                String rawfile = audioItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : "Audio460660/playlist_101";
                                // Example: folder Audio460660/playlist_101 and uri a.mp3 give
                                // Audio460660/playlist_101/a.mp3; a null or empty folder leaves
                                // the uri as the whole path.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + rawfile : rawfile;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio460660.this.removeDialog(3);
                                            Toast.makeText(Audio460660.this.getApplicationContext(), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        RemoteInfoTask remoteTask = new RemoteInfoTask(fileCallback);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio460660.this.removeDialog(3);
                            Toast.makeText(Audio460660.this.getApplicationContext(), R.string.no_item_for_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.infoView != null) {
            TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows the track_has_no_title text instead of a blank line.
                if (this.infoTitle == null || this.infoTitle.length() <= 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                } else {
                    titleText.setText(this.infoTitle);
                }
            }
            View artistHeading = this.infoView.findViewById(R.id.artist_heading);
            View artistLine = this.infoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
            // Each optional section's heading, divider and text are shown or hidden together, so an
            // empty field leaves no gap.
            if (this.infoArtist == null || this.infoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.infoView.findViewById(R.id.album_heading);
            View albumLine = this.infoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
            if (this.infoAlbum == null || this.infoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.infoView.findViewById(R.id.year_heading);
            View yearLine = this.infoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
            if (this.infoYear == null || this.infoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
            if (this.infoShoutcast == null || this.infoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
            View descriptionLine = this.infoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
            // The description section comes last: when it is empty the method returns here, so the
            // scroll restore below runs only when a description is shown.
            if (this.infoDescription == null || this.infoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.infoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll applies after the dialog has laid out its text.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Audio460660.this.infoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem currentMode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentMode != null) {
                    currentMode.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentRepeatMode = subMenu.findItem(repeatMode);
                if (currentRepeatMode != null) {
                    currentRepeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted. Request codes 1 to 3
                // map to ringtone types 1, 2 and 4, as in checkStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass.
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's status picks the refresh: EXPANDED
     * expands again, SAVED reloads the file with a one-day maximum age, and other statuses leave
     * it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.hasExpandablePlaylist) {
            AdManager.refresh();
            PlaylistStatus status = Audio460660_PlaylistManager.getStatus(this);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate restores. The scroll offset is written only while the info dialog
     * shows, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.hasExpandablePlaylist);
        outState.putString("StatusText", this.trackTitle);
    }

    /**
     * Binds the playback and cache services, registers the three receivers and shows the idle UI
     * until the service connects. The receivers go through LocalBroadcastManager, so only
     * broadcasts sent within this process reach them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both bindings depend on the same flags: they are made together here and released
        // together in onStop.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The playback receiver hears state, now-playing text, position, track-change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the sync task is cancelled, both services unbound, receivers unregistered and the
     * blink stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.hasExpandablePlaylist && !Audio460660_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playbackConnection);
            unbindService(cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The pause blink stops here; onServiceConnected starts it again after the next bind.
        resetBlink();
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        // Cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again after a
        // restart.
        this.titleText = null;
        this.seekBar = null;
        // Also clears a deferred progress request, so a new menu does not show a stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the activity with the freshly bound service: updates the UI, restarts the blink
     * if this playlist is paused, decides which playlist both use, then runs any pending auto-play
     * and redraws the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the cast expects the playback
            // service's binder.
            Audio460660.this.playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio460660.this.serviceBound = true;
            Audio460660.this.refreshPlaybackUi();
            if (Audio460660.this.playbackService != null && Audio460660.this.isPlayingThisPlaylist() && Audio460660.this.playbackService.getState() == AudioService.PlaybackState.Paused && Audio460660.this.blinkTimer != null) {
                Audio460660.this.blinkTimer.start();
            }
            if (!(Audio460660.this.playlist == null || Audio460660.this.playbackService == null)) {
                Playlist servicePlaylist = Audio460660.this.playbackService.getPlaylist();
                // An empty service takes the local playlist. If it already holds the same
                // playlist, the activity adopts the service's object so both share current index
                // and state; a different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio460660.this.playbackService.setPlaylist(Audio460660.this.playlist);
                    Audio460660.this.playbackService.startPosition = 0;
                    Audio460660.this.playbackService.setAutoPlay(false);
                } else {
                    boolean isNewTracklist = Audio460660.this.playlist.isSamePlaylist(servicePlaylist);
                    if (isNewTracklist) {
                        Audio460660.this.playlist = servicePlaylist;
                        Audio460660.this.playbackService.startPosition = 0;
                        Audio460660.this.playbackService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio460660.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in refreshAdapter, auto-play starts only when the service is stopped, or
                // paused on another playlist.
                if (Audio460660.this.autoPlayTrack >= 0) {
                    if (Audio460660.this.playbackService.isStopped() || (Audio460660.this.playbackService.isPaused()
                            && !Audio460660.this.playlist.isSamePlaylist(Audio460660.this.playbackService.getPlaylist()))) {
                        Audio460660.this.playTrack(Audio460660.this.autoPlayTrack);
                    }
                    Audio460660.this.autoPlayTrack = -1;
                    Audio460660.this.autoPlayPending = false;
                } else if (Audio460660.this.autoPlayPending) {
                    Audio460660.this.playTrack(0);
                    Audio460660.this.autoPlayPending = false;
                }
            }
            Audio460660.this.updateShuffleIcon(Audio460660.this.getShuffleMode());
            Audio460660.this.updateRepeatIcon(Audio460660.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playbackService keeps its last reference.
            Audio460660.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service switches to audio_cache.dat and merges in and deletes
     * Audio460660_cache.dat; CacheSyncTask then reconciles cached records with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio460660.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio460660.this.cacheBound = true;
            Audio460660.this.cacheService.switchCache("audio_cache.dat");
            Audio460660.this.cacheService.mergeAndDelete("Audio460660_cache.dat");
            Audio460660.this.cacheSyncTask = new CacheSyncTask();
            Audio460660.this.cacheSyncTask.activity = Audio460660.this;
            Audio460660.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio460660.this.cacheBound = false;
            Audio460660.this.trackInfoLoader = null;
        }
    };
    /**
     * While paused, toggles the elapsed time between VISIBLE and INVISIBLE. INVISIBLE keeps its
     * space, so the layout does not shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio460660.this.elapsedText != null) {
                TextView view;
                int i;
                // Example: ticks alternate VISIBLE, INVISIBLE, VISIBLE; resetBlink ends on VISIBLE
                // whatever the phase.
                if (Audio460660.this.blinkVisible) {
                    view = Audio460660.this.elapsedText;
                    i = View.VISIBLE;
                } else {
                    view = Audio460660.this.elapsedText;
                    i = View.INVISIBLE;
                }
                view.setVisibility(i);
                Audio460660.this.blinkVisible = !Audio460660.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays; the chain ends on its own once playback
     * stops or either reference is gone.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null && seekBar != null) {
                int elapsedTime = playbackService.getCurrentPosition();
                if (elapsedTime != -1) {
                    seekBar.setProgress(elapsedTime);
                    setElapsedTime(TimeFormatter.format(elapsedTime));
                } else {
                    // ProgressBar clamps progress to the range 0 to max, so -1 shows as an empty
                    // bar.
                    seekBar.setProgress(elapsedTime);
                    setElapsedTime("0:00");
                }
                if (playbackService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player bar from playback broadcasts. Every broadcast is ignored unless the
     * service holds this screen's playlist, so playback of another playlist never touches these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio460660.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState; a missing or unknown
                // name throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early and zeroes the time; the service's
                    // now-playing text becomes the title.
                    case Preparing:
                        if (playbackService != null) {
                            setTrackTitle(playbackService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    // Stopped resets position and buttons and blanks a real title, while the
                    // no_track text is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (Audio460660.this.trackTitle != null && !Audio460660.this.trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the once-a-second seek
                    // polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts the elapsed-time blink; resetBlink in the other states stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track text. Example: with the service stopped
                // and a real title showing, any new text blanks the title instead, so stale text
                // does not come back.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped && Audio460660.this.trackTitle != null && !Audio460660.this.trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs nothing here; an ERROR broadcast shows its message in the title
            // line when it carries one.
            if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results: adopts the shared playlist after a load or expansion,
     * expands when nothing could be loaded, and hides progress when expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status = null;
            String action = intent.getAction();
            boolean oldPlaylistIsPlaying = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist sharedPlaylist;
            if ("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The old playlist counts as playing when the service holds no playlist or holds
                // this one; without a service it does not.
                if (playbackService == null || playbackService.getPlaylist() != null && !playbackService.getPlaylist().isSamePlaylist(Audio460660.this.playlist)) {
                    oldPlaylistIsPlaying = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager publishes its result in the shared slot; the current saved modes
                // replace whatever the loaded playlist carried.
                sharedPlaylist = Audio460660_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio460660.this.playlist = sharedPlaylist;
                    Audio460660.this.playlist.repeatMode = repeatMode;
                    Audio460660.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio460660.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back straight away.
                    savePlaylist();
                    if (oldPlaylistIsPlaying) {
                        // Reached only with a service, since oldPlaylistIsPlaying is false without
                        // one.
                        playbackService.setPlaylist(Audio460660.this.playlist);
                        playbackService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (playbackService != null && isPlayingThisPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing suitable was loaded, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playbackService == null || playbackService.getPlaylist() != null && !playbackService.getPlaylist().isSamePlaylist(Audio460660.this.playlist)) {
                    oldPlaylistIsPlaying = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                sharedPlaylist = Audio460660_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio460660.this.playlist = sharedPlaylist;
                    Audio460660.this.playlist.repeatMode = repeatMode;
                    Audio460660.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio460660.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (oldPlaylistIsPlaying) {
                        playbackService.setPlaylist(Audio460660.this.playlist);
                        playbackService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only ERROR_EXPANDING gets a response; PlaylistStatus.valueOf throws for a status
                // name it does not know.
                if ("com.mivorio.dev717264.app887919.Audio460660.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-uri records with the files on disk
     * and with playback. It returns whether any record changed, and onPostExecute redraws the list
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460660 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to compare, and the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean downloadRequired = CacheSettings.isAutoDownloadEnabled();
                if (activity.playbackService != null) {
                    // With a service, the current item of a playlist in the service also gets a
                    // live playback state; without one, only file state is checked.
                    boolean currentTrackIsPlaying = activity.playlist.isSamePlaylist(activity.playbackService.getPlaylist());
                    AudioItem currentItem = currentTrackIsPlaying ? activity.playbackService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded loses the mark when caching is off or
                                // its file is gone. A record in state DOWNLOADED without the mark
                                // gets the mark if the file exists, or falls back to NONE.
                                if (cachedItem.downloaded) {
                                    if (!(cacheAvailable && activity.cacheFileExists(cachedItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cachedItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // queued again; a PLAYING or STREAMING record that is not the
                                // service's current item is set to STOPPED.
                                if (downloadRequired && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentTrackIsPlaying || !itemIsCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currentTrackIsPlaying && itemIsCurrent) {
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
                    int count = activity.playlist.size();
                    // Same file checks as above, without playback states.
                    for (int i2 = 0; i2 < count && !isCancelled(); i2++) {
                        AudioItem item2 = activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String uri = item2.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
                                if (cachedItem.downloaded) {
                                    if (cacheAvailable && activity.cacheFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean status = (Boolean) result;
            if (!isCancelled() && status && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
