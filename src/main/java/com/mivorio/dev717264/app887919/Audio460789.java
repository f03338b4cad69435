/*
 * Shows a fixed playlist of tracks in a RecyclerView and mirrors the state of a bound AudioService
 * into a control bar with play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist is either built directly from resource arrays in onCreate or obtained from
 * Audio460789_PlaylistManager, which loads, expands and saves it in the background and hands the
 * result over through a static shared playlist plus local broadcasts. Bindings to AudioService and
 * AudioCacheService and the three broadcast receivers are set up in onStart and torn down in
 * onStop. User actions become intents started on AudioService, and shuffle and repeat modes are
 * persisted in a private preference file. Track details go through a progress dialog (id 3) that
 * starts a lookup task and then an info dialog (id 2) filled from fields that survive recreation.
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

import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control bar buttons and the adapter's two listener
 * interfaces, so a row tap reaches onItemClick and a long press reaches onCreateItemContextMenu.
 */
public class Audio460789 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Stays -1 until onCreate replaces it with AppTheme.getThemeId; it is later passed to
     * AppTheme.getAppName when share text has no track to name.
     */
    int audioSourceId = -1;
    private static boolean sAutoStartEnabled = true;

    /**
     * The list shown by the adapter. It is null until built or loaded, and may be swapped for the
     * service's own instance in onServiceConnected or for the manager's shared playlist when a
     * load or expand broadcast arrives, so most methods check it for null first.
     */
    private Playlist playlist;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so at most the latest
     * sync task is referenced here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Together with pendingTrackIndex, records which set-as-sound action (1 ringtone, 2
     * notification, 3 alarm) and which row are waiting on a permission grant or the write-settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The view fields below are looked up lazily on first use and cached; onStop clears
     * trackTitleView and seekBar so they are looked up again after the activity returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * needRefresh decides whether the refresh menu item is kept; progressActive records a progress
     * request made before that menu item existed; statusText holds the last text given to
     * setTrackTitle, even when no title view was found.
     */
    private boolean needRefresh;
    private boolean progressActive;
    private String statusText;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays; onSaveInstanceState writes them out and
     * onCreate reads them back so onPrepareDialog can refill a dialog restored after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 is up. It is parcelled in
     * onSaveInstanceState so the lookup starts again when the restored dialog is prepared, and
     * cleared once results arrive or the lookup is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewBadUrl; a live stream whose uri equals it skips
     * the network lookup. It is restored from saved state in onCreate.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources describe a playlist that must be produced by the playlist
     * manager; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request to play the first track once both the service and the playlist are present;
     * onServiceConnected and setupAdapter each consume it, and it is set to false in onCreate.
     */
    private boolean pendingAutoPlay;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistLoader trackLoader;
    private SeekBar seekBar;
    private Toast toast = null;

    /**
     * Both colors start from the same value until applyThemeColors replaces them: enabledColor
     * tints active controls, disabledColor tints the shuffle and repeat icons while their mode is
     * off.
     */
    private int enabledColor = -536870913;
    private int disabledColor = -536870913;
    private int controlsBackgroundColor;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Static, so one instance decides ad visibility for every instance of this activity.
     */
    private static AdGate adHelper = new AdGate();

    /**
     * Feature flags read by onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu
     * to add, handle or remove the matching entries.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while dialog 2 is showing; both its OK button and its cancel listener clear it, and
     * onCreate uses the restored value to pick a maximum age of zero for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * whichever of onServiceConnected and setupAdapter first sees both a service and a playlist
     * plays it if allowed and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Set true when a configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Created with the activity on the main thread, so runnables posted by lookup callbacks and by
     * onPrepareDialog run there, after the current call returns.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Captured in onCreateOptionsMenu only when needRefresh is set; startProgress and stopProgress
     * expand and collapse its action view, and when it is null they only record the request in
     * progressActive.
     */
    private MenuItem refreshMenuItem;

    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; showCurrentTime stops
            // the timer and forces the text visible so a stop never leaves it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void applyColors(int controls, int accent) {
        // A controls value of -1 leaves the control bar background untouched; the accent is always
        // forwarded to applyThemeColors, where -1 means read the color from the toolbar theme
        // instead.
        if (controls != -1) {
            controlsBackgroundColor = controls;
            LinearLayout ctrls = (LinearLayout)findViewById(R.id.music_controls);
            if (ctrls != null) {
                ctrls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460789_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public void reloadAds() {
        super.reloadAds();

        // Configure/load content ad (if available)
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only or absent makes
        // setAudioAs refuse with a toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (isPhoneDevice()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown values reset the drawable and apply the disabled tint; SHUFFLE keeps
     * the current drawable and only switches to the enabled tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's copy, which may be a different
     * object. The service copy is reshuffled only when there is no local playlist or hasSameOrder
     * reports that its order differs from the local one. The icon is then updated, the mode's name
     * is stored under PLAYLIST_MODE for loadShuffleMode to parse, and the toast is shown only for
     * non-empty text.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this returns
                // the new mode.
                editor.commit();
            }
        }
        // The options menu passes null, so mode changes made there show no toast, while the
        // control bar buttons pass a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter, the local playlist through its field; the
     * name is stored under REPEAT_MODE, which loadRepeatMode later parses with valueOf.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateModeIcons() {
        // Both getters read the persisted preference first, so the icons follow the stored modes
        // rather than the playlist's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a row position that is no longer valid, are ignored.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio460789_activity_title);
    }

    /**
     * Moves the local cursor to the row, then takes the item from the adapter; nothing starts
     * without both an item and a service. The service gets this playlist with start position 0 and
     * autoplay off, then a play intent carrying TRACK_INDEX is started.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackNum) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackNum);
            startService(serviceIntent);
            // Clearing the cached title view makes updateControls call setTrackTitle again, so the
            // new track's text replaces the old one.
            trackTitleView = null;
            if (serviceBound) {
                updateControls();
            } else {
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls once the connection arrives.
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and starts from its current index, or from
            // index 0 when there is no playlist, with PLAYER_TYPE 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio460789_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves the track itself; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                // With no playlist a toast explains why nothing happened.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(
                                R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a spinner requested before the options menu was built still starts once
        // onCreateOptionsMenu runs in the new instance.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
        // a fresh expand, a SAVED status reloads the file with a maximum age of 24*60*60*1000 =
        // 86,400,000 ms, that is one day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460789_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The title falls back to a fixed string when empty; each optional section (artist,
            // album, year, stream status, description) shows its heading, divider line and text
            // only when its value is non-null and non-empty, and otherwise hides all three with
            // GONE so no gap remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(TextView.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(TextView.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(TextView.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(TextView.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(TextView.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = ((TextView)trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(TextView.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(TextView.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(TextView.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(TextView.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(TextView.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(TextView.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(TextView.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(TextView.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(TextView.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(TextView.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(TextView.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(TextView.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(TextView.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(TextView.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(TextView.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = ((TextView)trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(TextView.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(TextView.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(TextView.VISIBLE);
                        // The saved offset is applied in a posted runnable because the scroll view
                        // cannot scroll to text that has not been laid out yet.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This is necessary to bring the text at the specified scroll
                                    // position back into view.
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(TextView.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(TextView.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(TextView.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Start getting track info when dialog is restored but before it is displayed.
                final AudioItem item = pendingItem;
                // Live streams go to StreamInfoTask only when isNewBadUrl accepts their uri; a
                // null uri or one equal to lastBadUrl shows the dialog at once with empty
                // metadata. Other items use AssetInfoTask for bundled assets and RemoteInfoTask
                // otherwise, and every path ends in showTrackInfo.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are resolved inside the playlist's folder, or inside
                            // "Audio460789/playlist_209" when there is no playlist; for example a
                            // uri "a.mp3" becomes "Audio460789/playlist_209/a.mp3", while a null
                            // or empty folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : "Audio460789/playlist_209";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the lookup is abandoned, and
                            // removing dialog 3 is posted so it happens after the current prepare
                            // call returns rather than during it.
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
                        RemoteInfoTask task = new RemoteInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to look up, e.g. after the activity was killed in the background.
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
     * True only for a non-null url that differs from lastBadUrl; a null url is treated as already
     * known, so no task is started for it.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service has no flag of its own; it is bound and unbound together with the
            // audio service under the same guard.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460789_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // After connecting, the controls are refreshed and a paused track of this playlist
            // restarts the blinking time. The playlists are then reconciled: a service with no or
            // an empty playlist receives ours, while a service holding the same playlist has its
            // instance adopted here and given to the adapter, so both share one object and one
            // current index.
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit auto-play track takes precedence over pendingAutoPlay; it is played
                // only when the service is stopped, or paused on a different playlist, and both
                // requests are consumed whether or not anything started.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Re-reads the seek bar and branches on whether the service is playing this playlist. When
     * prepared, the bar's maximum is the duration and its progress the position, a -1 position or
     * duration shows "0:00", and a one-second update loop starts if audio is playing. Otherwise
     * the bar is disabled and zeroed, both times read "0:00" and the title shows the no-track
     * text.
     */
    void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the status still shows the no-track text, so an error message set
                    // by the receiver is not overwritten on every refresh.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String current;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        current = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    int duration = audioService.getDuration();
                    String total;
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }
                    setTotalTime(total);
                    if (audioService.isPlaying()) {
                        // progressUpdater re-posts itself each second for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; user drags seek the service only
                // while this playlist is playing, but the time text follows the thumb whenever a
                // service is present.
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String none = "0:00";
                setCurrentTime(none);
                setTotalTime(none);
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up on first use and skips the update when the layout has no such view.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Used when playback stops; it finds the seek bar again if onStop cleared it and zeroes both
     * the bar and the current time text.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The pause button is shown only when audio is playing and it is this playlist's audio;
     * otherwise the play button is shown, so exactly one of the two is visible whenever both
     * exist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean ready = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ready) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ready) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to read the playlist file, passing the maximum acceptable age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.action.LOAD",
                null, this, Audio460789_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460789_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published as the shared playlist before the save intent is started, so the
     * manager finds the current list when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.action.SAVE",
                null, this, Audio460789_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460789_playlist.json");
        Audio460789_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resolves a cache file name to a full path through the cache service and checks that the file
     * exists; false when the service is not bound or the name is null or empty.
     */
    private boolean isCacheFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the current playback state, on a background thread, reading the activity's fields
     * through the activity reference set before execute. It returns whether any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460789 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isEnabled();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item rather than null is
                    // passed to isSameAs, so isCurrent can be computed for every row.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A record flagged downloaded whose file is missing, or any record
                                // while caching is disabled, loses the flag; a record in the
                                // DOWNLOADED state without the flag gets it when the file exists
                                // and is reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean cached = enabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = enabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Items still QUEUED are queued again when auto-download is
                                // allowed, but only when downloadable and not live streams; a
                                // PLAYING or STREAMING record that is not the service's current
                                // item of this playlist is set to STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state is set from the service even when it has no
                            // cache record yet: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and unchanged while stopped.
                            if (isPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the on-disk reconciliation runs; queue
                    // and playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean cached = enabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = enabled && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the cast holds; a cancelled task
            // does not touch the adapter.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // On each connect the cache is switched to "audio_cache.dat", then
            // "Audio460789_cache.dat" is merged and deleted, and only after both calls is a new
            // sync task started with the activity reference set before execute, since
            // doInBackground reads it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460789_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460789.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The audioCacheService reference stays set; only the flag and trackLoader are
            // cleared.
            trackLoader = null;
        }
    };

    /**
     * With real metadata, compared by identity with the empty sentinel, the title gains the song
     * title after two line separators, e.g. "Live" and "Song" give "Live", a blank line, then
     * "Song", and the stream section lists status (non-zero status means online), current and
     * unique listeners, peak, maximum and bitrate. Otherwise only the item title is used and the
     * stream section is empty. Artist, album and year are always cleared, so those sections are
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String br = System.getProperty("line.separator");
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String title;
            if (metadata.getSongTitle().length() > 0) {
                title = item.title + br + br + metadata.getSongTitle();
            } else {
                title = item.title;
            }
            trackInfoTitle = title;
            trackInfoShoutcast = getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    br +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) +
                    br +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    br +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    br +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup listeners; the task and pending item are cleared at once, while the
     * dialog work is posted to the main thread: dialog 3 is removed, the fields are filled before
     * showDialog(2) because onPrepareDialog reads them, and the scroll offset starts at zero.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Looks the view up on first use and skips the update when the layout has no such view.
     */
    void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Each tick copies the service position into the seek bar and time text, showing "0:00" for
     * -1, then schedules the next tick one second later while the service is playing; the loop
     * ends once playback stops, the seek bar reference is null or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String current;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Does nothing until the time view has been cached by setCurrentTime.
     */
    void showCurrentTime() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void setTrackTitle(String title) {
        // Recorded before the view lookup so the text is saved in onSaveInstanceState and compared
        // against the no-track string even when the layout has no title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. The
     * STATE_CHANGED extra is parsed with PlaybackState.valueOf, so it must be the exact name of a
     * constant; a null or unknown name throws. Each state sets the buttons and time display, and
     * the list is redrawn afterwards for all states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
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
                        // On Stopped the title is cleared unless it already shows the no-track
                        // text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            showCurrentTime();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent, and the update is skipped
                    // while onStop has cleared the seek bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; while the service is stopped, a
                    // non-empty text is replaced by an empty title unless the title already shows
                    // the no-track string.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                    // A service error message takes the title slot; a broadcast without a message
                    // changes nothing.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /* Set as Ringtone, Notification Sound, or Alarm Sound */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. For LOADED and EXPANDED, whether the service was
     * playing the old playlist is decided before the swap, counting a service with no playlist as
     * ours; the shared playlist is then adopted with the persisted modes, synced to the service
     * and given to the adapter. LOADED also saves and refreshes the controls, NOT_LOADED starts an
     * expand, EXPANDED stops the spinner, and ERROR stops it only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        ? (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio460789_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By this point the playlist field already holds the shared playlist, so
                    // syncServicePlaylist compares the service's list against the new one.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        ? (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio460789_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    // No save is requested here; expandPlaylist already passes
                    // SAVE_AFTER_EXPANDING to the manager.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is parsed with valueOf, so it must match a PlaylistStatus
                    // constant exactly.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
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
     * Hands a new playlist to the service without losing its place. If the service's list is a
     * different playlist, it returns without touching the service. If it is the same playlist but
     * does not match, the service's index is kept when it still points at the service's current
     * item; otherwise the current item is looked up in the new list, first as an item and then by
     * uri. For example, service index 3 holding a different item and a match at 5 gives index 5;
     * no match leaves the new list's index unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new playlist before it replaces
                // the old one in the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * saved scroll position. With a playlist and a service present, an explicit auto-play track is
     * played when the service is stopped, or paused on another playlist, and is consumed either
     * way; pendingAutoPlay plays track 0 under the same condition.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio460789));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    // Returning here leaves pendingAutoPlay unchanged, since it is already false
                    // in this case.
                    return;
                }
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    // Auto-play first track
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw. Null is returned only when no preference file is available, which lets
        // getShuffleMode fall back.
        return prefs != null
                ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreScrollPosition() {
        // getPreferences is this activity's private preference file, where saveScrollState
        // writes "listIndex".
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved value the list starts at row 0.
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible; that
     * is stored as 0.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // The playlist's player state name and current index are written in the same
                    // commit as the list position.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (shareContextMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            // The text from buildNowPlayingText falls back to a sentence naming
                            // the app when it is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppTheme.getAppName(this, audioSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            // Download-and-play wraps a play intent for this row, playlist id,
                            // manager prefix and optional title in a PendingIntent and gives it to
                            // the cache service with the download, or to a DOWNLOAD intent with
                            // AUTOPLAY true when the service is not bound. Each PendingIntent
                            // takes its request code from IdGenerator.next(), since PendingIntents
                            // that differ only in extras and share a request code are treated as
                            // the same one.
                            int requestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", id);
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460789_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                            }
                            Intent managerIntent = Audio460789_PlaylistManager.createLoadIntent(this,
                                    "Audio460789_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestId, serviceIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio460789_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Live streams and items that are not downloadable are skipped; the
                        // download is queued directly when the cache service is bound, or sent as
                        // a DOWNLOAD intent with AUTOPLAY false otherwise.
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Stop downloads
                if (playlist != null) {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
            case 14:
                // Play
            case 15:
                // Play track
                playTrack(id);
                getEventName();
                getString(R.string.Audio460789_activity_title);
                break;
            case 16:
                // Pause track
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; other rows are ignored.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop track
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset track
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean updated = false;
                    // For the current row the service seeks to zero and the stored size is reset;
                    // for other rows only the stored size is reset, and only while the cache
                    // service is bound. The list is redrawn when either happened.
                    if (isCurrent && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete downloaded track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
                                    item2.uri);
                            startService(cacheIntent);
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
     * Records the action and row, then checks WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog whose OK requests the permission or a direct request is used, and
     * onRequestPermissionsResult resumes the action. With it, the request code is mapped to a
     * sound type and the pending values are cleared.
     */
    private void requestSetAsSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request reuses pendingRequestCode, so the result
                                        // arrives with the same code that selects the sound type
                                        // in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio460789.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    default:
                                        // Cancel the pending action.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancel the pending action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the three RingtoneManager types, the only values
        // getSoundTypeName accepts. Code 3, the alarm, becomes TYPE_ALARM.
        switch (requestCode) {
            case 1:
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clear the pending action
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons, so it has to check which button was pressed;
     * dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Auto-resume the pending operation.
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Auto-resume the pending operation.
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Auto-resume the pending operation.
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending action
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen where the user can let this package write system settings, with
     * request code 50; onActivityResult picks up the outcome.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new
                                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Cancel the pending action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending action.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // The runtime check applies from API 23 (M) on; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the settings screen the whole request is re-entered, so the storage
        // permission check in requestSetAsSound still runs; if the grant was not given, the
        // pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Auto-resume the pending operation.
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Cancel the pending operation.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by the controls, receivers and menus to tell whether the service's playlist is this
     * activity's playlist; false when either is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and a ringtone only on a device with telephony. Each failure shows
     * a toast and returns; otherwise SetRingtoneService receives the item, the playlist folder and
     * the sound type. soundType must be one of the three RingtoneManager types, because
     * getSoundTypeName throws for any other.
     */
    private void setAudioAs(int index, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone is refused on devices without telephony.
                    // The ringtone menu entry is also hidden there.
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                // Only the three RingtoneManager types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from an expander with no tracks added, carrying the current modes
     * and this class as owner, as the shared playlist; it then asks the manager to expand the four
     * resource arrays into the file and save the result, and starts the spinner. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460789.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460789_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460789/playlist_209";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460789_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460789_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460789_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460789_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460789_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460789_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460789_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub, and the control buttons are looked up only after inflation.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view and its layout manager exist before setupAdapter or
        // restoreScrollPosition can run.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (audioSourceId == -1) {
            audioSourceId = AppTheme.getThemeId(this);
        }

        boolean refresh = false;
        // Restores dialog and progress state; refresh becomes true when a track-info dialog was
        // showing or a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refresh = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refresh = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent initIntent = getIntent();
        if (initIntent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so a recreated activity does not auto-play again.
            autoPlayTrack = initIntent.getIntExtra("AutoPlayTrack", -1);
            initIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is loaded through the
        // manager and a non-expandable one is built right away from the resource arrays. While the
        // manager is loading, no new load is started; a fresh launch only recomputes whether the
        // playlist is expandable, and an expand in progress shows the spinner.
        if (!Audio460789_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460789_track_types,
                    R.array.Audio460789_track_files);
            if (playlistExpandable) {
                // Expand or load manually
                needRefresh = true;
                // The maximum age is 86,400,000 ms, one day, on a normal start, and 0 when dialog
                // state was restored.
                long maxAgeMillis = !showingTrackInfo && !refresh ?
                        86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460789/playlist_209";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio460789_track_files,
                        R.array.Audio460789_track_titles,
                        R.array.Audio460789_track_descriptions,
                        R.array.Audio460789_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460789_track_types,
                        R.array.Audio460789_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio460789_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors read the enabled color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the enabled color is the toolbar theme's text color when that theme attribute
     * resolves, and otherwise stays as it was; any other value is used as given. The disabled
     * color starts equal to it and becomes a secondary color derived from it when the theme
     * resolves. Playback controls, titles and times get the enabled color, and shuffle and repeat
     * start with the disabled one until updateModeIcons runs.
     */
    private void applyThemeColors(int enabled) {
        if (enabled == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                enabledColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            enabledColor = enabled;
        }
        disabledColor = enabledColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            disabledColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), enabledColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(enabledColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(enabledColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(enabledColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(disabledColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(disabledColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(enabledColor);
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        final int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460789_activity_title);
                handled = true;
                break;
            case R.id.share:
                handled = true;
                String currentTrack = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to,
                            AppTheme.getAppName(this, audioSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
        // Items not marked handled, including the shuffle items, are also passed to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Because a missing key yields OFF, the playlist and service fallbacks are reached only when
     * no preference file is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * This file holds the shuffle and repeat modes and is separate from getPreferences, which
     * holds the scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * One Toast instance is created lazily and reused, with its text updated before each show;
     * null or empty messages are ignored.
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
     * Appends the non-empty artist, album and year in parentheses, e.g. title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)"; remote items add a space and the uri, an item without
     * a title uses its uri, and the result is placed into the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String nowPlaying = "";
        if (audio != null) {
            if (audio.title != null && audio.title.length() > 0) {
                String trackTitle = audio.title;
                String trackArtist = audio.artist;
                String trackAlbum = audio.album;
                String trackYear = audio.year;
                boolean showArtist = trackArtist != null && trackArtist.length() > 0;
                boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean showYear = trackYear != null && trackYear.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    String trackInfo = trackTitle + " (";
                    if (showArtist) {
                        trackInfo += trackArtist;
                        if (showAlbum) {
                            trackInfo += ", " + trackAlbum;
                        }
                        if (showYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (showAlbum) {
                        trackInfo += trackAlbum;
                        if (showYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else {
                        if (showYear) {
                            trackInfo += trackYear;
                        }
                    }
                    trackInfo += ")";
                    trackTitle = trackInfo;
                }
                if (audio.isRemote()) {
                    nowPlaying = trackTitle.length() > 0 ? trackTitle + " " : trackTitle;
                    nowPlaying += audio.uri;
                } else {
                    nowPlaying = trackTitle;
                }
            } else if (audio.uri != null && audio.uri.length() > 0) {
                nowPlaying = audio.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * When the refresh item exists its action view is expanded and no deferred request remains;
     * otherwise progressActive records the request for onCreateOptionsMenu and the saved state.
     */
    void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view when present and always clears any deferred request.
     */
    void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }
}
