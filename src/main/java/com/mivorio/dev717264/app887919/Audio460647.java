/*
 * Shows one playlist of audio tracks as a scrolling list with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService that does the playback. The
 * playlist comes from Audio460647_PlaylistManager, which loads it from a file or expands it from
 * resource arrays; requests go out as intents, the playlist goes both ways through the manager's
 * static getLoadedPlaylist/setLoadedPlaylist slot, and the replies come back as local broadcasts.
 * The playlist, service and cacheService fields are shared by the UI callbacks, the receivers and
 * a background CacheSyncTask, which brings each track's cache entry into line with the files on
 * disk and with what is playing. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters. Long-pressing a row offers ringtone, notification and
 * alarm sounds, sharing and a track info dialog, and the selection handler also covers download,
 * play, pause, stop and delete actions.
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
import android.graphics.Color;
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

/**
 * The play, pause, previous, next, shuffle and repeat buttons report here through onClick, and the
 * PlaylistAdapter reports row taps and long-press menus through the two adapter listener
 * interfaces.
 */
public class Audio460647 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /*
    ** Helpers
     */

    private void expandPlaylist() {
        // Asks the playlist manager service to expand the track resource arrays into a full
        // playlist. A playlist built with no tracks, but with the name, source, modes and owner
        // class filled in, is handed over first, and the expanded result comes back as a
        // PLAYLIST_EXPANDED broadcast handled in PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460647_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460647/playlist_88";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle and repeat modes are copied in here, so the expanded playlist starts
        // with the modes the user last chose.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist unexpandedPlaylist = expander.build();

        // This is set before startService, so the playlist is already in the shared slot when the
        // manager handles the intent.
        Audio460647_PlaylistManager.setLoadedPlaylist(unexpandedPlaylist);

        // Only resource ids are sent, not the arrays themselves. The four arrays are read
        // together, so they are expected to line up index by index, one entry per track.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460647_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460647_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460647_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460647_track_types);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is told to write the expanded playlist to PLAYLIST_FILENAME, which is why
        // the PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress, or defers it until the options menu exists, and stopRefresh
        // ends it when the manager reports expansion or an expansion error.
        startRefresh();
    }

    /**
     * Builds share text for one item as "TITLE (ARTIST, YEAR, ALBUM)", leaves out empty details,
     * and passes the result as the argument of the listening_to string. For example, title "Song"
     * with an empty artist, year "1999" and album "Best" gives "Song (1999, Best)". An untitled
     * item uses its uri alone, and a null item formats the string with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Get details
                String detailOne = item.artist;
                String detailTwo = item.year;
                String detailThree = item.album;
                // A detail counts as present only when it is non-null and non-empty, so an empty
                // year is skipped just as a missing one is.
                boolean haveDetailOne = (detailOne != null && detailOne.length() > 0);
                boolean haveDetailTwo = (detailTwo != null && detailTwo.length() > 0);
                boolean haveDetailThree = (detailThree != null && detailThree.length() > 0);

                // Form the title and details "TITLE (DETAIL1, DETAIL2, DETAIL3)"
                msg = title;
                // The parentheses are added only when at least one detail is present, so a bare
                // title stays bare.
                if (haveDetailOne || haveDetailTwo || haveDetailThree) {
                    msg += " (";
                    // The branches put a comma only between details that exist. Artist and album
                    // without a year give "(Artist, Album)", never "(Artist, , Album)".
                    if (haveDetailOne) {
                        msg += detailOne;
                        if (haveDetailTwo) {
                            msg += ", " + detailTwo;
                        }
                        if (haveDetailThree) {
                            msg += ", " + detailThree;
                        }
                    } else if (haveDetailTwo) {
                        msg += detailTwo;
                        if (haveDetailThree) {
                            msg += ", " + detailThree;
                        }
                    } else if (haveDetailThree) {
                        msg += detailThree;
                    }
                    msg += ")";
                }

                // Append a URL if there is one
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // Not a titled item so just use the URL
                    msg = item.uri;
                }
            }
        }
        // The result always goes through the format string, even when msg is empty, so a null item
        // still yields the string's fixed text.
        return getString(R.string.listening_to, msg);
    }

    /**
     * From Android M onward the WRITE_SETTINGS grant can be withdrawn by the user and is checked
     * with Settings.System.canWrite. On older versions no such runtime check exists, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /*
    ** Music controls
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position while permission dialogs and the system settings page are open. -1 in either means
     * no request is pending.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int controlsColor;
    /**
     * Both colors are replaced by applyTheme. Play and pause use activeColor, and the shuffle and
     * repeat indicators use inactiveColor when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * Set from the default display in onCreate.
     */
    private int rotation = -1;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, or -1. Whichever comes
     * first, the service connection or refreshList, uses it, then resets it to -1 so it plays at
     * most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The theme id from AppTheme, looked up once in onCreate and used for the app name in the
     * fallback share text.
     */
    int appIndex = -1;

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio, so the ringtone entry is hidden and
     * setRingtone refuses TYPE_RINGTONE. A missing TelephonyManager is treated as a device that
     * can use telephony.
     */
    private boolean canUseTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * These views are looked up lazily through findViewById and cached. onStop clears
     * trackTitleView and seekBar, so they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick to alternate the visibility of the current time while playback
     * is paused.
     */
    private boolean blinkOn = false;

    /*
    ** Menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled records whether this activity consumed the item, and anything unhandled goes to
        // super. The shuffle cases change the mode but leave handled false, so those items also
        // reach super.
        boolean handled = false;
        switch (item.getItemId()) {

            // Share text prefers what the service reports as now playing, leaving out the no_track
            // placeholder, and appends the uri of a remote current item. If the service is not
            // prepared, the playlist's current item is described instead, and the app name is the
            // last fallback.
            case R.id.share: {
                String msg = "";
                if (service != null && service.isPrepared()) {
                    // Get the title
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = service.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        // Append a URL
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppTheme.getAppName(this, appIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            // The scroll position is saved first, so restoreScroll can put the list back where it
            // was once the expanded playlist arrives.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460647_activity_title);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat mode menu entries take effect only when a playlist exists, and count as
            // handled only then.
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

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop is sent as an intent with the service's own stop action to its class, so the
            // service handles it the same way it handles stops from other sources.
            case R.id.stop:
                if (service != null) {
                    Intent intent1 = new Intent(service.getStopAction(), null, this, service.getClass());
                    this.startService(intent1);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The same click listener gets both buttons and tells them apart by the button constant. The
     * cancel listener covers the back key and touches outside, which do not count as clicks.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A null or empty message is ignored, so callers can pass an optional message unchecked.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /*
    ** Service
     */
    private final Handler handler = new Handler();
    /**
     * Set when bindService has been called and cleared in onStop. It keeps onStart and playTrack
     * from binding twice, and it lets onStop unbind even before the connection callback has
     * arrived.
     */
    private boolean bindRequested = false;

    /**
     * The AudioService instance from the binder. It stays set after a disconnect and is cleared
     * only in onDestroy.
     */
    private AudioService service;
    private boolean serviceBound = false;
    /**
     * On connect it stores the service, refreshes the controls, restarts the pause blink, and
     * reconciles the service's queue with the local playlist before any pending auto-play runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() may return null, which is why each step below checks service again.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Update the blinker if paused
            if (service != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = service.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Connect to the service's queue
            if (playlist != null && service != null) {
                Playlist serviceQueue = service.getPlaylist();
                if (serviceQueue == null || serviceQueue.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceQueue)) {
                    playlist = serviceQueue;
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                    PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (plAdapter != null) {
                        plAdapter.setPlaylist(serviceQueue);
                    }
                }
                // Handle pending play request if app was already running
                if (autoPlayTrack >= 0) {
                    if (service.isStopped() || (service.isPaused()
                            && !playlist.isSamePlaylist(service.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The service field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The text of the last track info dialog. It is saved in onSaveInstanceState and read back in
     * onCreate, so the dialog can be refilled after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured on save and reapplied by a posted
     * scrollTo when the description is shown.
     */
    int infoScrollY;
    /**
     * The item whose info is being fetched. Non-null means the waiting dialog has work to do, and
     * it is cleared once the info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * The uri of the last stream that returned empty metadata, so a second request for it skips
     * the network fetch. It is volatile because it is written from the metadata task's listener
     * and read when the dialog is prepared.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding, which switches the activity to file load, refresh
     * and save through the playlist manager.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retained;
    private MenuItem refreshItem;
    /**
     * True when progress was requested before refreshItem existed. onCreateOptionsMenu then starts
     * it, and it survives rotation through the saved state.
     */
    private boolean refreshing;
    /**
     * Whether the refresh menu item is kept, and it is set only for expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * Mirrors the text last given to the title view, so it can be saved and restored and compared
     * with the no_track placeholder.
     */
    private String statusText;
    /**
     * The playlist shown in the list. After the service connects it can be the same instance as
     * the service's queue.
     */
    private Playlist playlist;

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms for as long as the service is playing. It stops on its own once playback stops, and
     * updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (service != null && seekBar != null) {
                int msec = service.getCurrentPosition();
                // -1 means the service has no position, so the label shows 0:00.
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                } else {
                    seekBar.setProgress(msec);
                    setCurrentTime("0:00");
                }

                // Keep going while playing
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Finds the time label the first time it is needed. If the layout has no such view, the text
     * is dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =(TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =(TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =(TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks the stored preference first. loadRepeatMode supplies OFF when nothing is stored, so
     * the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the mode for the playlist or for the service
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the service and on the local playlist so both stay in step, updates the
     * icon, and stores it under REPEAT_MODE. commit writes synchronously, so the next
     * getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // Give the mode to the service
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Store settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show status
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The pause button is shown only when playback is running and the service is playing this
     * playlist. Exactly one of the two buttons is visible, so a playing queue from another
     * playlist shows play here.
     */
    private void updatePlayPause(boolean playing) {
        boolean showPause = playing;
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton =(ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =(ImageButton)findViewById(R.id.pause);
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
     * Stops the blink and leaves the time visible. If currentTimeView has never been found,
     * nothing happens, including the blinker stop.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. The stop and start timing is
     * up to BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Finds the seek bar again on each call. When the service is playing this playlist it enables
     * the bar, sets duration, position and time labels, and starts the progress updates. Otherwise
     * it resets every control to the no_track state and redraws the list.
     */
    private void updateControls() {
        seekBar =(SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    // The title is replaced only when the view has not been cached, no title is
                    // stored or the placeholder is showing. Setting trackTitleView to null, as
                    // playTrack does, forces a refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    // Position
                    int msec = service.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Duration
                    int duration = service.getDuration();
                    // A duration of -1 is shown as 0:00 instead of being formatted.
                    if (duration != -1) {
                        String durationStr = TimeFormatter.format(duration);
                        setTotalTime(durationStr);
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep updating position if still playing
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. It seeks only for user drags, because
                // fromUser is false for the setProgress calls made here and in progressUpdater.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            // While this playlist is not the one playing, the drag moves the label
                            // but does not seek the service.
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPause(service.isPlaying());
            } else {
                // With no service or a different playlist playing, the seek bar is disabled and
                // reset, and the list is redrawn so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * If the menu item exists, its action view is expanded and the deferred flag cleared.
     * Otherwise refreshing is set and onCreateOptionsMenu starts the progress once the item is
     * created.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            // Start the progress once the menu item exists
            refreshing = true;
        }
    }

    /**
     * Collapses the action view if there is one, and in every case clears the deferred flag, so a
     * stop that comes before the menu exists cancels the pending start.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Play hands the local playlist to the service and starts the current index. Previous and next
     * go through the service when it is playing this playlist, and otherwise only move the local
     * cursor and redraw. Shuffle toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio460647_activity_title);
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist guarantees service is non-null, so the service's previous
                // action can be used directly.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF → ONE_TRACK → ALL_TRACKS → OFF. Starting from ONE_TRACK, one
                // tap sets ALL_TRACKS and shows the repeating_all_songs toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * On connect it switches the service to the shared audio_cache.dat file, merges and deletes
     * the file named for this activity, then starts a CacheSyncTask. owner is set before execute
     * because doInBackground reads all its state through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460647_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio460647.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and pendingInfo. cacheService keeps its last value.
            cacheBound = false;
            pendingInfo = null;
        }
    };

    /**
     * Color.WHITE is taken to mean the toolbar theme decides the color: its text color becomes
     * activeColor when the theme attribute resolves, and otherwise activeColor keeps its value.
     * inactiveColor is the theme's secondary color derived from activeColor. Shuffle and repeat
     * get inactiveColor here, and their update methods recolor them to match the mode.
     */
    private void applyTheme(int themeToolbarColor) {
        if (themeToolbarColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = themeToolbarColor;
            }
        } else {
            activeColor = themeToolbarColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Each view is looked up and checked for null, so a layout without some of the controls
        // still themes the rest.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Same order as getRepeatMode: the stored preference, which defaults to SEQUENTIAL, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the mode for the playlist or for the service
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and shuffles it when switching to SHUFFLE. The service
     * queue is shuffled separately only when its order differs from the local playlist's, and then
     * the icon and the PLAYLIST_MODE preference are updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = null;
        if (service != null) {
            playlist2 = service.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance as playlist, hasSameOrder holds after
                // the first shuffle, so the queue is not shuffled a second time.
                if (playlist == null || !playlist2.hasSameOrder(playlist)) {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Store settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show status
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Repeat and shuffle modes are kept in this named private preferences file. Scroll state uses
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Returns SEQUENTIAL when nothing is stored. As with repeat, an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it. SHUFFLE only recolors it with
     * activeColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
    ** Cache
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * Runs off the main thread. It walks the playlist, brings each item's cache entry into line
     * with the files on disk and the service's playback state, and returns a Boolean that says
     * whether any entry changed. onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460647 owner;

        @Override
        protected final Object doInBackground(Object[] objs) {
            boolean doSave = false;
            // Nothing is checked without both a playlist and a bound cache, and the task then
            // returns false.
            if (owner.playlist != null && owner.cacheService != null) {

                // Get the cache setting
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Determine which item is being played
                boolean hasService = owner.service != null;
                AudioItem playingItem = null;
                boolean isPlayingThisPlaylist = false;
                // When the service is playing another playlist, playingItem is AudioItem.empty(),
                // so isSameAs is compared against that placeholder and not against a track from
                // another list.
                if (hasService) {
                    isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.service.getPlaylist());
                    playingItem = isPlayingThisPlaylist ? owner.service.getCurrentItem() : AudioItem.empty();
                }

                // Check all cache items
                int n = owner.playlist.size();
                // isCancelled is checked on each pass, so the cancel(true) in onStop ends the loop
                // between items.
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isPlayingItem = hasService && item.isSameAs(playingItem);

                        // Check state of existing cache item
                        if (owner.cacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // An entry flagged as downloaded whose file is gone is marked not
                            // downloaded. When auto-cache is off, exists stays false, so such
                            // entries are also marked not downloaded.
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (autoCache && owner.cacheService != null) {
                                    String filename = cacheItem.fileName;
                                    if (filename != null && filename.length() > 0) {
                                        String path = owner.cacheService.getItemPath(filename);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }
                                if (!exists) {
                                    // User deleted the file so update the cache
                                    owner.cacheService.setItemDownloaded(uri, false);
                                    doSave = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the file still exists
                                boolean exists = false;
                                if (autoCache && owner.cacheService != null) {
                                    String filename = cacheItem.fileName;
                                    if (filename != null && filename.length() > 0) {
                                        String path = owner.cacheService.getItemPath(filename);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }
                                if (exists) {
                                    // Update the state to match the file
                                    owner.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    // User deleted the file so update the cache
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doSave = true;
                            }

                            // Without a service, playback state cannot be checked, so queued
                            // downloads and playing states are left as they are.
                            if (hasService) {
                                CacheItem.CacheState oldState = cacheItem.state;

                                // Check auto-download setting
                                if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that cannot be downloaded are never
                                    // queued, even when auto-download is on.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    // Check that item is still playing
                                    if (!isPlayingThisPlaylist || !isPlayingItem) {
                                        // Not playing so update state to stopped
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        doSave = true;
                                    }
                                }
                            }
                        }

                        // Ensure the current item is in the right state
                        if (isPlayingThisPlaylist && isPlayingItem) {
                            CacheItem.CacheState state = null;
                            if (owner.service.isPlaying()) {
                                if (owner.service.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.service.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != null) {
                                owner.cacheService.setItemStatus(uri, state);
                                doSave = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService unusedCache = owner.cacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return doSave;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean doSave = (Boolean)obj;
            // Skipped when cancelled, and when no entry changed, so an unchanged cache does not
            // redraw the list.
            if (!isCancelled() && doSave && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
    ** Activity lifecycle
    */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean autoStart = true;

    /**
     * Fixed type string for the base activity.
     */
    @Override
    protected String getActivityType() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO starts the fetch from onPrepareDialog, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.action.SAVE", null,
                this, Audio460647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio460647_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the base activity's ads, then shows a content ad in this layout's contentAdLayout.
     */
    @Override
    public void reloadAds() {
        super.reloadAds();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);
    }

    /**
     * The class list comes from a string array resource and is passed to the base activity.
     */
    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * reflects changes made with the indicator buttons. miShuffle is reused for the repeat menu
     * item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if (miShuffle != null) {
            SubMenu submenu = miShuffle.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                miShuffle = submenu.findItem(id);
                if (miShuffle != null) {
                    miShuffle.setChecked(true);
                }
            }
        }

        // Set repeat mode
        miShuffle = menu.findItem(R.id.repeat_mode);
        if (miShuffle != null) {
            SubMenu submenu = miShuffle.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode the switch does not list checks the repeat-off
                // entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                miShuffle = submenu.findItem(id);
                if (miShuffle != null) {
                    miShuffle.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onCreateItemContextMenu encodes each entry with the playlist position as item id and the
     * action as group id, so the group chooses the action and the id the track. An id of -1, or an
     * unknown group, is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. If WRITE_SETTINGS is
                // granted, the storage permission step runs next. Otherwise the settings page is
                // requested first, and onActivityResult continues the chain.
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares one item's description. describeItem always returns formatted text, so a
                // non-null item is always shared.
                case 4:
                    // Share
                    if (shareEnabled) {
                        String msg = "";
                        if (playlist != null) {
                            AudioItem plItem = playlist.getItem(position);
                            if (plItem != null) {
                                msg = describeItem(plItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppTheme.getAppName(this, appIndex));
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Only records the item and shows the waiting dialog. onPrepareDialog starts the
                // actual metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads the track and plays it when the download ends. The cache service gets
                // a PendingIntent that starts AudioService's play action with the position, the
                // playlist id and a second PendingIntent that reloads this playlist from
                // PLAYLIST_FILENAME.
                case 11:
                    // Save track and play it once downloaded
                    if (playlist != null) {
                        AudioItem ci = playlist.getItem(position);
                        if (ci != null && ci.isDownloadable() && !ci.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents that differ only in extras would otherwise resolve to
                            // the same one.
                            int playRequestCode = IdGenerator.next();
                            Playlist pl2 = playlist;
                            String tag = ci.title;

                            Intent playServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            playServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (pl2 != null) {
                                playServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", pl2.id);
                            }
                            playServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460647_PlaylistManager.getActionPrefix());
                            if (tag != null && !tag.isEmpty()) {
                                playServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", tag);
                            }

                            // Pending intent for load
                            Intent loadServiceIntent = Audio460647_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The embedded load intent lets the play request bring back this
                            // playlist from its file if it is needed when the download finishes.
                            playServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, 0));
                            // Play intent
                            PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playServiceIntent, 0);

                            // Autoplay after download if there is a service or a play intent
                            if (pendingPlay != null) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with the same uri, auto-play flag
                                // and play intent as extras.
                                if (cacheService != null) {
                                    cacheService.download(ci.uri, false, true, pendingPlay);
                                } else {
                                    Intent intent2 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", ci.uri);
                                    intent2.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intent2);
                                }
                                getEventName();
                                getString(R.string.Audio460647_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues the download without auto-play. Live streams and items that cannot be
                // downloaded are ignored.
                case 12:
                    // Save for later
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item2.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;

                // Only cancels through a bound cache service. No intent is sent when it is not
                // bound.
                case 13:
                    // Delete saved track
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Both groups start the selected track.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio460647_activity_title);
                    break;

                // Pause and stop, in this group and the next, act only when the service is playing
                // this playlist and the position is its current track. Auto-play is turned off
                // first.
                case 16:
                    if (service != null && playlist != null) {
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            Intent intent1 = new Intent(service.getPauseAction(), null, this, service.getClass());
                            this.startService(intent1);
                        }
                    }
                    break;

                case 17:
                    if (service != null && playlist != null) {
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            Intent intent1 = new Intent(service.getStopAction(), null, this, service.getClass());
                            this.startService(intent1);
                        }
                    }
                    break;

                // For the current track, playback is rewound to 0 and its cached size reset. For
                // any other track only the size is reset. The list is redrawn only when something
                // changed.
                case 18:
                    // Forget
                    if (service != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item2.uri);
                            } else {
                                Intent intent1 = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                                startService(intent1);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then asks the user to confirm. OK opens the system
     * write-settings page for this app with request code 50, which onActivityResult handles.
     * Cancel, back or any other button clears the pending request.
     */
    private void requestSettingsPermission(int mode, int index) {
        pendingRequest = mode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri scheme "package:" names the app whose write-settings
                                // grant the system page should show.
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * If storage permission is already granted, the sound is set at once and the request cleared.
     * Otherwise a rationale dialog or a direct request follows. The request code is the mode, so
     * onRequestPermissionsResult can map it back: mode 2 becomes request code 2 and then
     * TYPE_NOTIFICATION.
     */
    private void requestStoragePermission(int mode, int index) {
        pendingRequest = mode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one should be shown, which is
            // after an earlier denial. Its OK button sends the same permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest is read when OK is tapped, and still
                                        // holds the mode stored at the start of this method.
                                        ActivityCompat.requestPermissions(Audio460647.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;

                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
            }
        } else {
            // Has permission so continue
            switch (mode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state. A read-only mount fails
     * this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other value
     * throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = "";
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        name = getString(resId);
        return name;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and, for ringtones only, a phone radio present. Each failure shows its own toast.
     * The work is done by SetRingtoneService, which receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            // Get the playlist
            if (playlist != null) {
                // Get the selected item
                AudioItem ai = null;
                if (playlist.isValidIndex(index)) {
                    ai = playlist.getItem(index);
                }
                if (ai != null) {
                    if (!ai.type.isLiveStream()) {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony. Only TYPE_RINGTONE is refused there.
                        if (!canUseTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        String name = ringtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = ringtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds entries only for a valid position. Group ids match the cases in onContextItemSelected,
     * and each item id is the position. The info entry is added only when the item exists, and
     * ringtone additionally needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canUseTelephony()) {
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
    }

    /**
     * Negative indexes are ignored, since they do not point to a row.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio460647_activity_title);
    }

    /**
     * Moves the playlist cursor, takes the row's item from the adapter, and if both item and
     * service exist hands the playlist to the service without auto-play and starts playback at
     * that index. A service that is not yet bound is bound with the same intent. Once bound, the
     * controls are refreshed at once.
     */
    private void playTrack(int position) {
        // Play selected track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem ci = null;
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (plAdapter != null) {
            ci = (AudioItem) plAdapter.getItem(position);
        }
        if (ci != null && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateControls take the title from the service again,
            // because its refresh test checks for a null trackTitleView.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Keys written here are read back in onCreate, so the two lists of key strings must stay the
     * same. The info dialog's scroll offset is read from the view only while that dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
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
        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes 1 to 3 are the modes passed to requestPermissions. A denial or an empty result
     * array sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * The settings page returns no useful result code, so canWriteSettings is checked again. If
     * the grant is there and a request is still pending, the storage permission step runs next.
     * Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Was trying to get Settings.WRITE_SETTINGS
            boolean granted = canWriteSettings();
            if (!granted) {
                pendingRequest = -1;
                pendingIndex = -1;
            } else {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingRequest, pendingIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Handles playback broadcasts from the service and ignores all of them unless the service is
     * playing this playlist. State changes update the buttons, seek bar, title and blink, then
     * redraw the list so the rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond if this playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows pause at once and resets position to 0:00 before the track
                    // starts.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =(SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        // Stopped blanks the title unless it is the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls restarts progressUpdater, which stopped on its own when
                        // playback paused or ended.
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        // Paused starts the blink. Preparing, Stopped and Playing each stop it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position updates are skipped while seekBar is null, that is, before
                // updateControls has found it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder. While the service is stopped
                // and a real title is shown, a new title is blanked, which matches the Stopped
                // branch.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area and stay there until another title replaces
                // them.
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

    // Hands the loaded playlist to the service, keeping the current track when the queue is the same
    private void syncServiceQueue(Playlist loadedPlaylist) {
        if (service != null && loadedPlaylist != null) {
            Playlist oldServiceQueue = service.getPlaylist();
            if (oldServiceQueue != null) {
                Playlist.prepare();
                if (!oldServiceQueue.matches(playlist)) {
                    if (!oldServiceQueue.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int pos = oldServiceQueue.getCurrentIndex();
                    // Example: the old queue's index 3 holds some other item while the service
                    // plays track X, and X now sits at index 5 of the loaded list, so pos becomes
                    // 5 and that index is made current.
                    if (pos == -1 || !AudioItem.areSame(oldServiceQueue.getItem(pos), service.getCurrentItem())) {
                        // Find the currently playing item in the new list
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            pos = loadedPlaylist.indexOf(serviceItem);
                            if (pos == -1) {
                                pos = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(pos)) {
                        loadedPlaylist.setCurrentIndex(pos);
                    }
                }
                // The loaded list takes the service's playback state, so the rows draw it the same
                // way as before the reload.
                loadedPlaylist.playerState = service.getState();
            }
            service.setPlaylist(loadedPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED install the new playlist with the user's
     * current modes, sync it to the service and refresh the list and icons. NOT_LOADED starts an
     * expansion. ERROR stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. A null service gives
                // false, a service with no queue or with the same playlist gives true, and a
                // service with another playlist gives false.
                boolean updateService = !(service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the loaded playlist is installed, so the user's stored
                // modes replace whatever the file held.
                Playlist.RepeatMode repeatMode = Audio460647.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio460647.this.getShuffleMode();
                Playlist loadedPlaylist = Audio460647_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio460647.this.playlist = loadedPlaylist;
                    Audio460647.this.playlist.repeatMode = repeatMode;
                    Audio460647.this.playlist.shuffleMode = shuffleMode;

                    syncServiceQueue(Audio460647.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once. An expanded one is not, because
                    // the expand request asked the manager to save it.
                    savePlaylist();
                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    updateControls();

                    // As in onServiceConnected, a paused queue restarts the blink after the
                    // reload.
                    if (service != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = service.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file is replaced by expanding the track arrays again.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460647_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio460647.this.playlist = loadedPlaylist;
                    Audio460647.this.playlist.repeatMode = repeatMode;
                    Audio460647.this.playlist.shuffleMode = shuffleMode;

                    syncServiceQueue(Audio460647.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // Stopped even when no playlist came back, so the progress never stays on.
                stopRefresh();
            } else if ("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg); // Will raise an exception if invalid
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets up controls and list, restores saved dialog and refresh state, reads the launch
     * auto-play track on a fresh start, and then gets a playlist. An expandable one is loaded
     * through the manager, and a fixed one is built at once from the resource arrays. If the
     * manager is already busy, no new work is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio460647_activity_title);
        // An inflated id of View.NO_ID leaves the id from the music_controls layout on the
        // inflated view.
        ViewStub stub =(ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields already set are kept, and each control is wired to this activity's onClick only
        // if the layout contains it.
        if (playButton == null) {
            playButton =(ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =(ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib =(ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib =(ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib =(ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib =(ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // recyclerView is assumed to exist from here on, since later code calls getAdapter on it
        // without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get this app's id
        if (appIndex == -1) {
            appIndex = AppTheme.getThemeId(this);
        }

        // Track info
        boolean needGetInfo = false;
        // A restored title is shown at once, before the service is bound, so the title area does
        // not flash the placeholder.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needGetInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needGetInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack  = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist
        autoPlayPending = false;
        if (!Audio460647_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460647_track_types, R.array.Audio460647_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With an info dialog to restore, the load passes a maximum age of 0 instead of a
                // day (86,400,000 ms).
                long stale = showingTrackInfo || needGetInfo ? 0L : MILLI_SECS_IN_A_DAY;
                startPlaylistLoad(stale);
            } else {
                // Fixed playlists never go through the manager, so there is no refresh item and no
                // file to save.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460647/playlist_88";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460647_track_files,
                        R.array.Audio460647_track_titles, R.array.Audio460647_track_descriptions,
                        R.array.Audio460647_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // The manager is busy, so the playlist will arrive by broadcast. Only a fresh start
            // needs the expandable flag, because a restored one comes from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460647_track_types, R.array.Audio460647_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio460647_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        // Set the hardware buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is taken from the WindowManager's default display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // Color.WHITE makes applyTheme derive the control colors from the toolbar theme.
        applyTheme(Color.WHITE);
    }

    /**
     * An accent of 0xffffffff leaves the controls background as it is, and any other accent
     * becomes its color. The layout is found under the music_controls id, which the inflated view
     * keeps because onCreate set the inflated id to View.NO_ID.
     */
    @Override
    protected void applyColors(int accentColor, int themeToolbarColor) {
        if (accentColor != 0xffffffff) {
            controlsColor = accentColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyTheme(themeToolbarColor);
    }

    /**
     * Cancels any running metadata fetch and clears the pending item and service reference before
     * the base teardown. The blinker is stopped so it no longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        service = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Reads the player type, binds the playback and cache services once, registers the three
     * receivers, and refreshes the controls. The receivers filter on CATEGORY_DEFAULT.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // This START intent is used only to bind. Binding with BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filters.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filters.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filters.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filters);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filters);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filters);
            }
        }

        updateControls();
    }

    /**
     * The shared test for whether the service's queue is this playlist. The controls, the
     * receivers and prev/next all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return service != null && playlist != null &&
                playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Only expandable playlists are checked. If the manager reports EXPANDED, the playlist is
     * expanded again and the method returns. If it reports SAVED, the playlist is reloaded with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLI_SECS_IN_A_DAY);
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

    /**
     * Saves the list position on each pause, so the next refreshList can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retained = false;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, with -1 stored as 0
     * when no row is fully visible, plus the playlist's player state and current track.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            // Store settings
            int fcvip = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fcvip == -1) {
                fcvip = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", fcvip);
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
     * Marks that a configuration change is retaining the instance. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds both services, unregisters the receivers and forgets the cached
     * views. Both connections are unbound together because onStart binds them together.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio460647_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service
        if (serviceBound || bindRequested) {
            // bindRequested covers a bind that has not connected yet, which still needs
            // unbindService to release it.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop the receivers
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

        // Clear views
        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    /*
    ** Dialogs
     */
    private View infoView;
    /**
     * DIALOG_TRACK_INFO wraps infoView in an alert whose OK and cancel clear showingTrackInfo.
     * DIALOG_GETTING_TRACK_INFO is a progress dialog whose cancel stops the fetch and removes the
     * dialog, so the next request creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Load the dialog layout
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens if no task is running. The waiting dialog is then left
                        // for showTrackInfo or the no-request branch of onPrepareDialog to remove.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
     * Runs on each showDialog. For track info it fills every section and hides a heading, divider
     * and text when that value is empty. For the waiting dialog it starts the metadata fetch that
     * fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Set the message
                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text, so the dialog never
                        // has a blank title.
                        tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Artist
                    View v = infoView.findViewById(R.id.artist_heading);
                    View dv = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album
                    v = infoView.findViewById(R.id.album_heading);
                    dv = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year
                    v = infoView.findViewById(R.id.year_heading);
                    dv = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shoutcast
                    v = infoView.findViewById(R.id.shoutcast_heading);
                    dv = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    // Description
                    v = infoView.findViewById(R.id.description_heading);
                    dv = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (dv != null) {
                            dv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted because the description's layout is not final
                            // yet, and scrolling right away could be clamped to the old height.
                            final ScrollView sv = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is fetched only when its uri differs from the last one that
                    // returned no metadata. A repeat request shows the empty info at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask m = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // Remember a stream without usable metadata
                                    if (metadata == TrackMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            });
                            metadataTask = m;
                            m.execute(new String[]{item.uri});
                        } else {
                            // No metadata for this stream
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Asset items are opened from the assets folder under the playlist folder,
                        // or under the default playlist path when there is no playlist. Any other
                        // item is fetched from its uri.
                        if (item.isAsset()) {
                            // Try to load info from asset
                            AssetInfoTask m = new AssetInfoTask(listener);
                            metadataTask = m;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460647/playlist_88";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor. The catch then shows the dialog
                                // with the item's own fields only.
                                m.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                            } catch (IOException ioe) {
                                // Unable to open file locally
                                ioe.printStackTrace();

                                // Show the dialog with minimal info
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted instead of shown directly, because this code runs
                                    // inside onPrepareDialog.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Try to load from a remote URL
                            RemoteInfoTask m = new RemoteInfoTask(listener);
                            metadataTask = m;
                            m.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // There was no request left
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * True for a non-null uri that is not the last stream found without metadata. A null uri is
     * never fetched.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * With real metadata, the title is the item title, two line separators and the song title, for
     * example "Station", blank line, "Song". The status block lists online or offline, listeners,
     * peak, maximum and bitrate, and a status of 0 means offline. Artist, album and year are
     * always set empty, so those sections stay hidden. The description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastMetadata;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nt = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + nt + nt + metadata.getSongTitle() : item.title;

            // Shoutcast status, listeners and bitrate
            int statusId = metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastMetadata = getString(statusId) + nt
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + nt
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nt
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nt
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastMetadata = "";
        }
        trackInfoShoutcast = shoutcastMetadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, in whichever thread the listener calls from, then posts the
     * dialog work to the main thread, where it removes the waiting dialog, fills the fields,
     * resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clear the state
        metadataTask = null;
        pendingItem = null;

        // Show the dialog on the app's thread
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Remove the waiting dialog
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setTrackInfo(item, metadata);
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Shows share as an action with its icon, or removes it. The refresh item is kept only when
     * needRefresh is set, and a refresh requested earlier is started now that the item exists. The
     * final step is delegated to the base createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShare) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fixed title string used by the base activity.
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460647_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
    ** Playlist
     */
    private static final long MILLI_SECS_IN_A_DAY = 86400000L;
    /**
     * One file name shared by load, save and expand requests, so all three act on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio460647_playlist.json";
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingInfo;


    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist.
     */
    private void startPlaylistLoad(long stale) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460647.PlaylistManager.action.LOAD", null,
                this, Audio460647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", stale);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then restores the
     * scroll. If the service is bound, a pending auto-play starts here under the same rule as in
     * onServiceConnected. Example: autoPlayTrack 2 with the service stopped plays track 2 and
     * resets the request to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460647));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore settings
        restoreScroll();

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row stored by saveScroll, or to row 0 when nothing was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Ads are shown when the shared AdGate allows them for the key "none".
     */
    @Override
    protected boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    /**
     * A single static AdGate shared by every instance of this activity.
     */
    private static AdGate licenseChecker = new AdGate();

}
