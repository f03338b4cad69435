/*
 * Runs a screen that lists a bundled or loaded audio playlist and drives playback through a bound
 * AudioService, with seek bar, play/pause, previous/next, shuffle and repeat controls. onCreate
 * wires the views and either builds the playlist from resource arrays or asks
 * Audio460750_PlaylistManager to load or expand it. Results come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver keeps the controls in step with playback.
 * onStart binds the player and AudioCacheService and registers all three receivers; onStop saves
 * the playlist, unbinds and unregisters. Shuffle and repeat modes persist in shared preferences,
 * and row context menus lead to track info, cache actions, sharing and ringtone setting behind
 * permission prompts.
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

/**
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter callback for row
 * clicks and row context menus, so the adapter and buttons report straight back into this
 * activity.
 */
public class Audio460750 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Held statically, so every instance of the activity shares one gate; the only use here is
     * shouldShowAds, which asks it with the key "none".
     */
    private static MivorioActivity.AdGate permissionChecker = new MivorioActivity.AdGate();

    /**
     * Kept only when applyColors receives a value other than -1, and then painted onto the music
     * controls frame.
     */
    private int backgroundColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * Playlist object when both describe the same playlist, so later mode and index changes then
     * act on one shared instance.
     */
    private Playlist playlist;
    private PlaylistLoader activeRequest;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    /**
     * Background reconciliation of cache states, started once the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled from the trackInfo* strings
     * in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold what dialog 2 shows; onSaveInstanceState writes them and onCreate
     * reads them back, so the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog 3 is up; null when no fetch
     * is pending. It is saved as a parcelable so a recreated activity can resume the request.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewHtml: when a live stream's uri equals it, the stream lookup is skipped
     * and empty metadata is shown instead. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Theme index taken from AppTheme.getThemeId in onCreate while still -1; used to pick the app
     * name for share text fallbacks.
     */
    int defaultIndex = -1;
    /**
     * True when the resource track list can be expanded by the playlist manager; it decides
     * whether onStop saves to file and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both a playlist and the service are ready plays track 0;
     * onCreate resets it to false and the autoplay branches clear it.
     */
    private boolean playFirstTrackPending;
    /**
     * Permission flow state: request code 1, 2 or 3 (ringtone, notification, alarm) plus the row
     * index, carried across the rationale dialog, the system settings screen and the permission
     * result. -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Service instance taken from the binder in onServiceConnected; nearly every control checks it
     * for null because it is absent before binding and after onDestroy.
     */
    private AudioService playerService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound tracks a live connection; bindRequested (below) guards against binding twice
     * while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver playerReceiver;
    /**
     * One reusable Toast, created lazily by showToast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors at the end of onCreate and again whenever
     * applyColors runs.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * True while the track info dialog 2 is meant to be visible; its OK button and cancel clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Switches for the row context menu entries and the share action; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu consult them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the paused-time blink; flipped by statusBlinker on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing, so broadcasts and
     * updateMusicControls can compare it with the no_track string and onSaveInstanceState can
     * store it.
     */
    private String currentTrackTitle;
    /**
     * Created when the activity is constructed, so it posts to the main thread; used to swap
     * dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // Track if we need to start the refresh progress when the menu action becomes available
    private boolean refreshSpinning;
    // Track if the refresh menu action is available
    private boolean needsRefresh;

    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView first finds both the playlist and the
     * service ready.
     */
    private int autoPlayTrack = -1;
    private boolean bindRequested = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh action, present only while the options menu exists and needsRefresh is true;
     * null otherwise.
     */
    private MenuItem refreshMenuItem;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        // Called on each BlinkTimer tick; the null check covers ticks that arrive before the time
        // view has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view takes the state named by the flag before flipping it. blinkVisible
                // starts false, so the first tick hides the time, the second shows it, and so on.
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
     * Polls the service once a second while playback runs. It reschedules itself only when
     * isPlaying is true, so it stops by itself after a pause or stop, and updateMusicControls
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getCurrentPosition();
                    // A position of -1 means the service cannot report one, so the label falls
                    // back to "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // Posting through the seek bar ties the next poll to that view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The refresh action can be asked to spin before the options menu exists. In that case
     * refreshSpinning is set, and onCreateOptionsMenu starts the spin once the menu item is
     * available.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears the pending flag, so a later
     * menu creation does not start spinning again.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Rebuilds the whole control bar from the service state. It re-finds the seek bar each time
     * because onStop clears the cached reference. Controls work only when the bound service is
     * playing this screen's playlist; otherwise everything resets to an idle "0:00 / no track"
     * state.
     */
    private void updateMusicControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (playerService != null && isServicePlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (playerService.isPrepared()) {
                // The service's duration becomes the seek bar maximum, so progress values and
                // seekTo positions share the same units as getCurrentPosition.
                seekBar.setMax(playerService.getDuration());

                // The title is taken from the service only when none is shown yet or it still
                // reads no_track, so text already set by NOW_PLAYING_TEXT_CHANGED broadcasts is
                // not overwritten.
                if (trackTitleView == null || currentTrackTitle == null
                        || currentTrackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(playerService.getNowPlayingText());
                }

                int currentPosition = playerService.getCurrentPosition();
                String currentTimeText;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);

                String totalTimeText;
                int totalDuration = playerService.getDuration();
                if (totalDuration != -1) {
                    totalTimeText = TimeFormatter.format(totalDuration);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTimeText(totalTimeText);

                // Starts the once-a-second progress polling; progressUpdater keeps itself going
                // only while playback continues.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each call. Only user drags seek, and only while
            // the service plays this playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && playerService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            playerService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTrackTextBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist object travels through the static setLastPlaylist holder; the intent carries
     * only the SAVE action and the JSON file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.action.SAVE", null, this, Audio460750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460750_playlist.json");
        Audio460750_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the paused-state blink and makes sure the time is left visible, not stuck in its
     * hidden phase.
     */
    private void resetTrackTextBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Compares identity through Playlist.isSamePlaylist, so a reloaded copy of the same playlist
     * still counts as the one the service is playing.
     */
    private boolean isServicePlayingThisPlaylist() {
        return (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so only newer releases
     * need Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with iconColor. SHUFFLE keeps the current drawable
     * and tints it with accentColor. Any other mode falls back to the plain icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor, and
     * ALL_TRACKS the repeat icon in accentColor. The final SRC_IN tint applied after the switch is
     * what stays on the view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes through the preference-first getters, so the icons follow what was last
     * saved.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon and stores the enum
     * name under "REPEAT_MODE". commit writes synchronously, so getRepeatMode sees the value at
     * once. The toast appears only for a non-empty message; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when playing is true and the
     * service is playing this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingThisPlaylist();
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
     * Builds share text from metadata. With title "Song", artist "A", no album and year "1999"
     * this gives "Song (A, 1999)"; with only an album "B" it gives "Song (B)". Remote items then
     * get " " plus the uri. An item without a title falls back to its uri. The result is always
     * passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String albumTitle = item.album;
                String albumYear = item.year;

                boolean showArtist = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                boolean showAlbum = false;
                if (albumTitle != null && albumTitle.length() > 0) {
                    showAlbum = true;
                }
                boolean showAlbumYear = false;
                if (albumYear != null && albumYear.length() > 0) {
                    showAlbumYear = true;
                }

                if (showArtist || showAlbum || showAlbumYear) {
                    trackName = title + " (";
                    if (showArtist) {
                        trackName += artist;
                        if (showAlbum) {
                            trackName += ", " + albumTitle;
                        }
                        if (showAlbumYear) {
                            trackName += ", " + albumYear;
                        }
                    } else {
                        if (showAlbum) {
                            trackName += albumTitle;
                            if (showAlbumYear) {
                                trackName += ", " + albumYear;
                            }
                        } else {
                            if (showAlbumYear) {
                                trackName += albumYear;
                            }
                        }
                    }

                    trackName += ")";
                } else {
                    trackName = title;
                }

                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        trackName = getString(R.string.listening_to, trackName);
        return trackName;
    }

    /**
     * The cache file counts as present only when the cache service is bound, the name is
     * non-empty, and the path from getItemPath exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. When
     * the service holds a different playlist altogether, it returns early and leaves the service
     * untouched. For the same playlist, it carries over the current index and player state. When
     * the service has no playlist at all, the new one is simply installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Runs only when the service's list differs from this screen's current playlist
                // field, and skips out unless the new playlist is the same one the service holds.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused unless it is -1 or no longer points at the
                    // item being played. Then the current item is looked up in the new list, first
                    // by item and then by uri, and becomes -1 when the service has no current
                    // item.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
                        AudioItem currentTrack = playerService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Background pass that brings cache records in line with disk and playback. A downloaded flag
     * survives only if caching is enabled and the file exists. Records marked DOWNLOADED get the
     * flag set, or drop back to NONE. QUEUED items are re-queued when auto download is on. A
     * PLAYING or STREAMING mark is kept only on the track actually playing. Returns whether any
     * row needs redrawing.
     */
    private final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio460750 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updateLayout = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean useCaching = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean playerIsThisPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentTrack;
                    if (playerIsThisPlaylist) {
                        currentTrack = activity.playerService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, isTrackCurrent is only used
                        // together with playerIsThisPlaylist below, so no row is treated as the
                        // current track.
                        currentTrack = AudioItem.empty();
                    }

                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        // Checked once per item so onStop's cancel(true) ends the pass early;
                        // onPostExecute then skips the redraw.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String cacheUri = item.uri;
                        boolean isTrackCurrent = item.isSameAs(currentTrack);

                        if (activity.cacheService.hasCacheItem(cacheUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);

                            if (cacheItem.downloaded) {
                                // Two settings are read: isCacheEnabled decides whether a file on
                                // disk still counts as downloaded, and isAutoDownloadEnabled
                                // decides whether QUEUED items are sent to the downloader.
                                if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(cacheUri, false);
                                    updateLayout = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(cacheUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    updateLayout = true;
                                }
                            }
                            // Read from the CacheItem fetched above, before the status calls in
                            // this iteration.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            if (useCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                // Live streams and non-downloadable items stay queued and are
                                // never sent to the downloader.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playerIsThisPlaylist || !isTrackCurrent) {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    updateLayout = true;
                                }
                            }
                        }

                        // Applies even to tracks without a cache record, so the playing row always
                        // gets a PLAYING, STREAMING or PAUSED status.
                        if (playerIsThisPlaylist && isTrackCurrent) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                }
                                updateLayout = true;
                            } else {
                                if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    updateLayout = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file checks run; playback marks
                    // are left as they are.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String cacheUri = item.uri;
                        if (activity.cacheService.hasCacheItem(cacheUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);

                            if (cacheItem.downloaded) {
                                if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(cacheUri, false);
                                    updateLayout = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(cacheUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    updateLayout = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateLayout;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the adapter is redrawn only when
            // something changed and the task was not cancelled.
            Boolean updateLayout = (Boolean)result;
            if (!isCancelled() && updateLayout) {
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
     * Wiring that runs once the player service is bound. It updates the controls, resumes the
     * paused blink, and shares the playlist with the service. An empty service gets this playlist;
     * a service holding the same playlist has its object adopted here, so both sides edit one
     * instance. A pending autoplay then runs and the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; everything after this line relies
            // on playerService being set.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateMusicControls();

            if (playerService != null && isServicePlayingThisPlaylist()) {
                AudioService.PlaybackState state = playerService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (playerService != null) {
                    Playlist serviceList = playerService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        // Autoplay starts only when the service is stopped, or paused on another
                        // playlist, so ongoing playback of this list is never restarted.
                        if (Audio460750.this.playerService.isStopped() || (Audio460750.this.playerService.isPaused() && !Audio460750.this.playlist.isSamePlaylist(Audio460750.this.playerService.getPlaylist()))) {
                            Audio460750.this.playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstTrackPending = false;
                    } else if (playFirstTrackPending) {
                        Audio460750.this.playTrack(0);
                        playFirstTrackPending = false;
                    }
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Audio460750.this.updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Audio460750.this.updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it switches to the shared "audio_cache.dat" store and
     * merges in this activity's own cache file. Only then does the reconciliation task run against
     * the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460750_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460750.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Also clears activeRequest when the cache service goes away.
            activeRequest = null;
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio460750_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ads are shown only when the shared gate allows the key "none" for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return permissionChecker.isAllowed(this, "none");
    }

    /**
     * A background of -1 keeps the current color. The accent value goes on to applyThemeColors,
     * which treats -1 as "resolve from the toolbar theme".
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout frame = (LinearLayout) findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Loads the banner into contentAdLayout on top of what the base class reloads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the text before touching the view, so the stored title stays current even if the
     * view is not found.
     */
    private void setTrackTitle(String text) {
        currentTrackTitle = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the view lazily and caches it; the time setters are safe to call before the layout
     * holds these views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Restoring is done in onCreate from the same bundle; this override only passes through.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills the managed dialogs before each showing. Dialog 2 lays out the track info: each of
     * artist, album, year, stream status and description shows heading, divider and text only when
     * its string is non-empty. Dialog 3 is the progress dialog, and preparing it starts the
     * metadata fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fields are filled only while showingTrackInfo is true; the title falls back to
            // track_has_no_title when empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    TextView textView;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would have no height to move through.
                                // trackInfoScrollY comes from onSaveInstanceState, or is 0 for a
                                // fresh dialog.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the metadata source. Live streams use StreamInfoTask unless isNewHtml
            // rejects the uri, in which case empty metadata is shown at once. Bundled assets use
            // AssetInfoTask on a file descriptor. Everything else uses RemoteInfoTask. Each task
            // reports back through showTrackInfo.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                final AudioItem finalItem = item;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                showTrackInfo(finalItem, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            showTrackInfo(finalItem, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder: folder
                            // "Audio460750/playlist_180" and uri "a.mp3" open
                            // "Audio460750/playlist_180/a.mp3". An empty or null folder leaves the
                            // uri as given.
                            String folder = playlist != null ? playlist.folder : "Audio460750/playlist_180";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // showTrackInfo runs with null info, so the dialog still appears with
                            // the title and description only.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finalItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, as after a restore without the parcel, the progress
                // dialog is removed through a post rather than from inside its own prepare
                // callback.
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
     * Ends a fetch and swaps the progress dialog 3 for the info dialog 2 on the handler thread.
     * Null info, or the TrackMetadata.empty() object, gives a title-only result. Otherwise the
     * song title is appended after a blank line, and the stream text lists online status,
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * cleared, and the scroll starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackInfoShoutcast;
                    if (info != null && info != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    Audio460750.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String url) {
        if (url == null) {
            return false;
        }
        if (url.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A descriptor
     * carrying the name, current modes and owner class goes through setLastPlaylist; the intent
     * passes the four array ids and asks for a save after expanding. The refresh action spins
     * until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460750_PlaylistManager.class);

        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.name = "Audio460750/playlist_180";
        creator.source = Playlist.PlaylistSource.AUTOMATIC;
        creator.shuffleMode = getShuffleMode();
        creator.repeatMode = getRepeatMode();
        creator.ownerClassName = getClass().getName();
        Playlist creatorList = creator.build();
        Audio460750_PlaylistManager.setLastPlaylist(creatorList);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460750_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460750_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460750_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460750_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460750_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Requests the saved JSON playlist with a maximum age in milliseconds; callers pass 86400000
     * (24 hours), or 0 from onCreate when track info is being restored. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long requestedAge) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.action.LOAD", null, this, Audio460750_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460750_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", requestedAge);
        startService(intent);
    }

    /**
     * The saved preference wins. Since loadSavedShuffleMode returns SEQUENTIAL when the key is
     * absent, the playlist and service fallbacks are reached only if the preferences object itself
     * is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (playerService != null) {
                    mode = playerService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode: saved preference first, defaulting to OFF, then playlist,
     * then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (playerService != null) {
                    mode = playerService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds the shuffle and repeat modes. The list scroll position uses getPreferences, a separate
     * per-activity file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
     * constant name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(saved);
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(saved);
        }
        return null;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED triggers a new expansion, SAVED reloads the file if it is under 24 hours old, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460750_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION (no row fully visible) is saved as 0.
     * restoreListPosition reads the same activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are written only when a playlist exists; the
                    // list index is written every time.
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
     * Binds both services once; bindRequested stops repeat binds while a connection is still
     * pending. It then registers the player, ringtone and playlist receivers with the in-process
     * LocalBroadcastManager. It depends on onCreate having created broadcastManager. The final
     * updateMusicControls draws the idle state until onServiceConnected redraws it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateMusicControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache pass, unbinds both services and unregisters every receiver. Cached views are then
     * cleared, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio460750_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds both connections together because onStart binds them together under the same
        // flags.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Records the type and row, then makes sure external storage may be written. Without the
     * permission, a rationale dialog or a direct system request follows, and the answer comes back
     * in onRequestPermissionsResult under the same code. With it, the sound is set at once for
     * code 1 (ringtone), 2 (notification) or 3 (alarm), and the pending state is cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionType as the request code, since
                                // the dialog callback has no direct access to the method's
                                // parameter.
                                ActivityCompat.requestPermissions(Audio460750.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case 1: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult picks up the stored type and row when the user returns.
     * Cancel, dismissal or the negative button clear them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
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
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Acts on codes 1, 2 and 3 with the row stored before the request, and treats an empty
     * grantResults array as a denial. The pending state is cleared afterwards in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so it survives both stops and process
        // death.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any metadata fetch and stops the blinker before the base class tears the activity
     * down, so no callback runs against a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        playerService = null;

        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so onCreate can mark the info flow as active again and load the
        // playlist with age 0.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackTitle);
    }

    /**
     * Moves the playlist to the row, hands the playlist to the service and sends the service's
     * play action with the index through startService, so playback is not tied to this binding. A
     * row the adapter cannot supply, or a missing service, makes it do nothing beyond moving the
     * index. Clearing trackTitleView makes the next title update look the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(index);
        }
        if (track != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            // If the connection is not live, binding with the same play intent lets
            // onServiceConnected refresh the controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMusicControls();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a click on a row being removed, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getString(R.string.Audio460750_activity_title);
    }

    /**
     * Play resumes the playlist's current row, or row 0 without a playlist. Previous and next go
     * through the service only when it is playing this playlist; otherwise they move the
     * playlist's own index and redraw the rows. The shuffle button toggles SEQUENTIAL and SHUFFLE,
     * and the repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;

                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getString(R.string.Audio460750_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Share is pinned as an always-visible action or removed. The refresh item is kept only while
     * needsRefresh is true, and a spin requested before the menu existed starts now that
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and repeat falls back to the off entry for any mode besides
     * ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to this playlist, reshuffling it when SHUFFLE is chosen. The service's
     * playlist is reshuffled only when its order differs from ours, or we have none; when both are
     * one shared object, it was just shuffled and is left alone. The mode is stored under
     * "PLAYLIST_MODE" and confirmed with a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Items this switch leaves unhandled fall through to the base class. That includes both
     * shuffle entries, which keep handled false, and the repeat entries when no playlist is
     * loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio460750_activity_title);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text while it is prepared, skipping the no_track
            // placeholder and appending the uri of remote items. Otherwise it describes the
            // playlist's current item. With nothing found it shares "listening to" plus the app
            // name.
            case R.id.share: {
                String trackData = "";
                if (playerService != null && playerService.isPrepared()) {
                    String trackName = playerService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackData = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item2 = playerService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackData.length() > 0) {
                            trackData += " ";
                        }
                        trackData += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        trackData = describeTrack(item2);
                    }
                }
                if (trackData.length() == 0) {
                    trackData = getString(R.string.listening_to, AppTheme.getAppName(this, defaultIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackData);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Rows put their index in the item id and the action in the group id (see
     * onCreateItemContextMenu). Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 plays once
     * downloaded, 12 adds to cache, 13 cancels a download, 14 and 15 play, 16 and 17 pause and
     * stop, 18 rewinds, and 19 deletes the cached copy. Anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Sound setting needs two grants in order: system write-settings first through the
            // settings screen, then external storage.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        requestStoragePermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        requestStoragePermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        requestStoragePermission(3, index);
                    }
                }
                break;
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String text = describeTrack(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, defaultIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Storing the item before showDialog(3) lets onPrepareDialog find it and start the
            // fetch.
            case 6: {
                // info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        pendingInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Queues a download that starts playback when finished. The PLAY intent, carrying
            // index, playlist id, manager prefix and title plus a PendingIntent that reloads the
            // saved playlist, is wrapped as a service PendingIntent for the cache. Each
            // PendingIntent gets its own IdGenerator.next() request code, since the system shares
            // PendingIntents whose code and intent match.
            case 11: {
                // play when ready
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = item2.title;
                        Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", itemPlaylist.playlistId);
                        }
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460750_PlaylistManager.getPackagePrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio460750_PlaylistManager.createLoadIntent(this, "Audio460750_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is not bound, the same request is sent as a
                            // DOWNLOAD intent with the autoplay flag and PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio460750_activity_title);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            // Live streams and non-downloadable items are skipped; otherwise it queues directly
            // when bound, or through a DOWNLOAD intent with autoplay false.
            case 12: {
                // add to cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(item2.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getString(R.string.Audio460750_activity_title);
                break;
            // Acts only when the row is the current track of the playlist the service is playing,
            // so pausing another row does nothing.
            case 16: {
                // pause if this track is playing
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            }
            // Same guard as the pause entry: only the row currently playing in this playlist can
            // be stopped from its menu.
            case 17: {
                // stop if this track is playing
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            }
            // Resets the cached size of the row to 0. For the row now playing in this playlist it
            // also rewinds playback to the start, even without the cache service; other rows
            // change only when the cache service is bound.
            case 18: {
                boolean updated = false;
                if (playerService != null) {
                    if (playlist != null) {
                        boolean playerIsThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                        if (playerIsThisPlaylist && playlist.isCurrentIndex(index)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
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
                }
                break;
            }
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19: {
                // delete cached version
                if (playlist != null) {
                    Intent intent;
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item2.uri);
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

    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queueing behind it.
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets up the screen in a required order. broadcastManager must exist before onStart registers
     * receivers, the control stub must be inflated before buttons are found, and the recycler must
     * exist before any playlist is shown. Saved state is restored before deciding how to get the
     * playlist. An idle manager either loads the saved file or builds the list from resources; a
     * busy one delivers its result by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460750_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            controls.setInflatedId(View.NO_ID);
            View frame = controls.inflate();
            // If inflation produced nothing, the stub is hidden so no empty control area remains.
            if (frame == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatStatusButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatStatusButton != null) {
            repeatStatusButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never change the recycler's own size, which lets RecyclerView skip relayouts
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIndex == -1) {
            defaultIndex = AppTheme.getThemeId(this);
        }

        boolean newTrackInfo = false;
        if (savedInstanceState != null) {
            // A showing info dialog, or a pending fetch, marks newTrackInfo; that later makes the
            // playlist load with age 0.
            newTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = newTrackInfo;
            String badInfo = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = badInfo;
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                newTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String statusText = savedInstanceState.getString("StatusText");
            currentTrackTitle = statusText;
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so a rotation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrackPending = false;

        // With the manager idle, an expandable list is loaded from file; otherwise the playlist is
        // built directly from the four resource arrays and shown at once.
        if (!Audio460750_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460750_track_types, R.array.Audio460750_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long requestedAge = 0;
                if (!showingTrackInfo && !newTrackInfo) {
                    requestedAge = 86400000L;
                }
                loadPlaylist(requestedAge);
            } else {
                Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
                creator.name = "Audio460750/playlist_180";
                Playlist.PlaylistExpander trackCreator = creator.addTracks(this, R.array.Audio460750_track_files, R.array.Audio460750_track_titles, R.array.Audio460750_track_descriptions, R.array.Audio460750_track_types);
                trackCreator.source = Playlist.PlaylistSource.AUTOMATIC;
                trackCreator.shuffleMode = getShuffleMode();
                trackCreator.repeatMode = getRepeatMode();
                trackCreator.ownerClassName = getClass().getName();
                playlist = trackCreator.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the list.
            // On a fresh start the expandable flag is recomputed here, and a running expansion
            // makes the refresh action spin.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460750_track_types, R.array.Audio460750_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio460750_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Resolves the accent color, from the toolbar theme's text color when -1 is passed, and
     * derives iconColor from the theme's secondary color. It then tints the transport buttons and
     * time labels with the accent and the mode indicators with iconColor. If the theme attribute
     * cannot be resolved, accentColor keeps its previous value and iconColor equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;
        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceId), accentColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView accentTextView = (TextView)findViewById(R.id.track_title);
        if (accentTextView != null) {
            accentTextView.setTextColor(accentColor);
        }
        accentTextView = (TextView)findViewById(R.id.time_current);
        if (accentTextView != null) {
            accentTextView.setTextColor(accentColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        accentTextView = (TextView)findViewById(R.id.time_total);
        if (accentTextView != null) {
            accentTextView.setTextColor(accentColor);
        }
    }

    /**
     * Creates the adapter on first use, passing the activity for its context and listener
     * arguments, and afterwards just swaps in the new playlist. It then restores the saved scroll
     * and runs any pending autoplay under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected. Whichever of the playlist or the service arrives last therefore starts
     * it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
        if (adapterGeneric == null) {
            adapterGeneric = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460750);
            recyclerView.setAdapter(adapterGeneric);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)adapterGeneric;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = playerService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    Audio460750.this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrackPending = false;
            } else if (playFirstTrackPending) {
                Playlist currentPlaylist = playerService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    Audio460750.this.playTrack(0);
                }
                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Builds the managed dialogs. Dialog 2 is the track info sheet, whose OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
     * running fetch and removes the dialog, but only while a task is still recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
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
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Entries use the row index as item id and the action as group id, which onContextItemSelected
     * relies on. The info entry is added only for a real item, and the ringtone entry only on
     * devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            int menuTitle = R.string.audio_context_menu_title;
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(menuTitle);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to labels for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int titleId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(titleId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index is valid.
     * Live streams are refused, and so is setting a ringtone on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type. Each
     * failure is reported by toast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio460750.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio460750.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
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
     * Handles the playlist manager's replies. LOADED installs the list with the saved modes, syncs
     * it into the service, redraws and saves it back. NOT_LOADED falls back to expanding from
     * resources. EXPANDED installs the list and stops the spinner without saving, since the expand
     * request asks the manager to save. An ERROR carrying status ERROR_EXPANDING also stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // && binds tighter than ||, so the service is left alone when it is missing, or
                // when it holds a playlist other than the current one; a service with no playlist
                // is updated.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460750_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistToFile();
                    if (updateService) {
                        // updateService is true only when playerService is non-null, so this call
                        // has a service to act on.
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updateMusicControls();
                    if (playerService != null && isServicePlayingThisPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio460750_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            if (!"com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460750.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that names no constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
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
     * Mirrors player broadcasts into the controls, ignoring them all unless the service is playing
     * this playlist. STATE_CHANGED sets buttons, blink and title per state. POSITION_CHANGED moves
     * the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing already shows the
                // pause button and zeroes progress before playback begins.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTrackTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTrackTextBlink();
                        // After a stop, a real track title is blanked, while the no_track text is
                        // left in place.
                        if (currentTrackTitle != null
                                && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        resetTrackTextBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing, paused or stopped marker
                // follows the service.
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
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Text arriving while the service is
                // stopped and a real title is shown blanks the title instead, matching the Stopped
                // handling above.
                if (text != null && text.length() != 0) {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                            && currentTrackTitle != null
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED passes through without any update; only ERROR puts its message in the
            // title, and only when the message is present.
            if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
