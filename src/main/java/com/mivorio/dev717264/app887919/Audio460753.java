/*
 * Plays a list of audio tracks, shown in a RecyclerView, through a bound AudioService, and keeps a
 * bound AudioCacheService's download records in step with that list. The playlist is either built
 * at once from resource arrays or, when those arrays need expanding, loaded, expanded and saved by
 * Audio460753_PlaylistManager. The activity hands its playlist to that manager through the
 * manager's static current-playlist slot and gets results back as local broadcasts. onStart binds
 * both services and registers three receivers, and onStop saves, unbinds and unregisters them. The
 * connection callbacks and receivers reconcile the activity's playlist object with the one the
 * service is playing. Shuffle and repeat modes are stored in a named preference file and copied to
 * both playlists, while row context menus offer track info, sharing, set-as-sound behind a
 * permission chain, and cache actions.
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

public class Audio460753 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // Context menu groups; the sound groups double as permission request codes
    private static final int SOUND_RINGTONE = 1;
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles these groups as well as the sound, share and track info
     * groups. For every group the menu item id carries the row position rather than an action.
     */
    private static final int CONTEXT_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_QUEUE = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_DONE = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_DELETE_FILE = 19;

    /**
     * These ids go to showDialog and are dispatched by onCreateDialog and onPrepareDialog. They
     * belong to a separate id space from the menu groups, so sharing the value 2 with
     * SOUND_NOTIFICATION causes no clash.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Request code for startActivityForResult on the system write-settings screen, checked in
     * onActivityResult. It is kept apart from 1 to 3, which serve as runtime-permission request
     * codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * A value of -1 means the theme has not been resolved yet. onCreate fills it from
     * AppTheme.getThemeId, and both share paths pass it to AppTheme.getAppName for the fallback
     * text.
     */
    int themeId = -1;

    /**
     * Together with pendingTrackIndex, this holds one set-as-sound request (a sound group and a
     * row index) while the settings and storage permission dialogs run. A value of -1 means no
     * request, and every deny, cancel or result path resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private static final String PREF_NAME = "com.mivorio.dev717264.app887919.AudioActivity";

    private int backgroundColor;
    /**
     * Both colors are overwritten by applyThemeColors during onCreate. The indicator methods read
     * them later, using accentColor for an active shuffle or repeat mode and inactiveColor
     * otherwise.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private Audio460753.AudioServiceReceiver audioServiceReceiver;
    private Audio460753.SetRingtoneReceiver setRingtoneReceiver;
    private Audio460753.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It decides whether onCreate loads a saved playlist, whether onRestart reloads or re-expands,
     * and whether onStop saves. It is also kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection starts track 0 once both the playlist and
     * the service exist. onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested stops
     * onStart and playTrack from issuing a second bindService while a bind is still in flight.
     */
    private boolean serviceBound = false;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    private boolean bindRequested = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private PlaylistLoader pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareMenuItem = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * Static, so every instance of this activity shares one checker and its state. shouldShowAds
     * asks it for permission.
     */
    private static MivorioActivity.AdGate sLicenseChecker = new MivorioActivity.AdGate();
    private static boolean sFirstRun = true;

    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * Either refreshList or onServiceConnected consumes it, whichever first has both a playlist
     * and a service, and it is reset to -1 whether or not it started playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick toggles the elapsed-time label. resetBlink and the pause paths call blinker.stop,
     * and resetBlink also forces the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress poll that runs once a second while the service reports playing. It reposts itself
     * on the seek bar, so the chain ends when playback stops or pauses, or when onStop sets
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Until then it is null,
     * which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the lowercase type followed by the suffix, which is audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the shared JSON file. The empty playlist carrying the current modes and owner
     * class is placed in the manager's static slot before startService, so the service finds it
     * there. startProgress shows the refresh spinner, and PlaylistManagerReceiver stops it on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460753_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio460753/playlist_182";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio460753_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460753_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460753_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460753_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460753_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460753_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Binds the playlist to the list and then consumes any pending autoplay request. The first
     * call creates the adapter with the row layout, and later calls only swap the playlist in.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460753));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls to the row index that saveListPosition stored, so a reload or rotation keeps the
        // user's place.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same list keeps its paused track
                // and position rather than jumping to the requested track.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isSamePlaylist))
                    playTrack(autoPlayTrack);
                // Cleared even when nothing was played, so an autoplay extra acts at most once per
                // creation.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isSamePlaylist))
                    playTrack(0);
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Returns the named preference file that holds only REPEAT_MODE and PLAYLIST_MODE. List
     * position and player state live in getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the effective repeat mode. loadRepeatMode already supplies OFF as the stored
     * default, so the fallback chain (activity playlist, then service, then OFF) runs only when
     * loadRepeatMode returns null, which happens only when getPrefs returned null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode but for shuffle, with SEQUENTIAL as the last fallback. onClick,
     * onPrepareOptionsMenu and the playlist builders all read the mode through this method.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name. Only setRepeatMode writes this key.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The key PLAYLIST_MODE holds the shuffle mode, not a playlist, and setShuffleMode is its only
     * writer in this class.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Repaints both indicators from the resolved modes. It runs after the service connects and
     * after a playlist loads or expands.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the shuffle icon and tint. SEQUENTIAL restores the plain icon with the inactive tint,
     * and SHUFFLE keeps whatever drawable is present and applies the accent tint. Any other
     * constant takes the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            int shuffleColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    shuffleImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's copy, then stores it.
     * Turning shuffle on reshuffles each list, except that the service list is not reshuffled when
     * servicePlaylist.hasSameOrder(playlist) holds, since that list was shuffled just above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may hold a separate Playlist object for the same list, so its copy gets the
        // mode as well. Otherwise the service would keep playing in the old order.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call, such as on a
                // second tap of the indicator, already reads the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the repeat icon: OFF uses the plain icon in the inactive color, ONE_TRACK uses the
     * repeat-one icon in the accent color, and ALL_TRACKS uses the plain icon in the accent color.
     * Any other constant takes the inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            int repeatColor;
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the activity playlist directly,
     * then repaints the indicator and saves the mode under REPEAT_MODE. The options-menu paths
     * pass null as the message so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Reuses one Toast instance, so rapid taps on the indicators replace the text on screen
     * instead of queuing one toast per tap.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads listIndex (default 0) from the activity's own preference file and scrolls there. It
     * does nothing until onCreate has created the layout manager.
     */
    private void restoreListPosition()
    {
        SharedPreferences statePrefs = getPreferences(Context.MODE_PRIVATE);
        if (statePrefs != null)
        {
            int index = statePrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Two preference files are in use. Modes go to PREF_NAME through getPrefs, while list position
     * and player state go to the activity's own getPreferences file. A value of NO_POSITION means
     * no row is fully visible and is stored as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;
        // NO_POSITION means no row is fully visible. For example, one very tall row filling the
        // screen would store 0 here.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences statePrefs = getPreferences(Context.MODE_PRIVATE);
        if (statePrefs != null)
        {
            SharedPreferences.Editor editor = statePrefs.edit();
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

    /**
     * Reloads the banner into the content ad container after the superclass reload.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service's playlist
     * is the same list. Transport buttons, seek handling, button visibility and
     * AudioServiceReceiver all use this check to decide whether service state applies to this
     * screen.
     */
    private boolean isServicePlayingPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the same JSON
     * file that loadPlaylist and expandPlaylist use. The manager answers with PLAYLIST_SAVED,
     * which needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.action.SAVE", null,
                this, Audio460753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460753_playlist.json");
        Audio460753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker may have stopped on an invisible tick, so the time label is forced back to
     * visible after stopping it.
     */
    private void resetBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text as the title plus an optional parenthesised part, then appends the uri for
     * remote items. For example, title Song, artist A, no album and year 1999 gives "Song (A,
     * 1999)". With no title the uri is used alone, and the result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            boolean haveTitle = (title != null && title.length() > 0);
            if (haveTitle)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                text = title;
                if (haveArtist || haveAlbum || haveYear)
                {
                    text = text + " (";
                    if (haveArtist)
                    {
                        text = text + artist;
                        if (haveAlbum)
                            text = text + ", " + album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveAlbum)
                    {
                        text = text + album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear)
                        text += year;
                    text += ")";
                }
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else
            {
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds.
     * onCreate passes one day, or 0 when the track info dialog is being restored, and onRestart
     * passes one day. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.action.LOAD", null,
                this, Audio460753_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460753_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Scroll offset of the track info dialog's description. onSaveInstanceState reads it from the
     * view, onCreate restores it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The running metadata task and the trackInfo* strings that fill the track info dialog. The
     * strings are saved and restored with the instance state, so the dialog reappears with the
     * same text after recreation.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A stream uri equal to this value is not fetched again. onPrepareDialog shows empty metadata
     * for it instead. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. When it is non-null after recreation, onCreate treats
     * the dialog as showing and onPrepareDialog restarts the fetch.
     */
    AudioItem gettingTrackInfoItem;
    boolean showingTrackInfo;

    /**
     * Called when a metadata fetch finishes. The task fields are cleared at once, and all view
     * work is posted to the handler so it runs on the main thread. There the progress dialog is
     * removed, the title and stream lines are built, and the track info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    // No metadata means only the item title is shown, and the stream section is
                    // emptied so onPrepareDialog hides it.
                    if (info == null || info == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle();
                        if (trackInfoTitle.length() > 0)
                            trackInfoTitle = item.title + separator + separator + trackInfoTitle;
                        else
                            trackInfoTitle = item.title;
                        // The first stream line says online for any nonzero status and offline for
                        // 0. The listener counts and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always cleared on this path, so those three
                    // sections of the dialog stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or an outside tap, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * A playing state counts only when the service is playing this activity's playlist. Exactly
     * one of the play and pause buttons is left visible, and each button is looked up and cached
     * on first use.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (isPlaying)
            isPlaying = isServicePlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null uri, so an item without a uri never starts a stream metadata fetch.
     */
    private boolean differsFromLastBadHtml(String html)
    {
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Second step of set-as-sound. The sound group doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a ringtone type. If storage permission
     * is already granted, the group is translated to its RingtoneManager type and applied at once,
     * and the pending pair is cleared.
     */
    private void requestStoragePermission(int pendingRingtoneType, int pendingTrackIndex)
    {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio460753.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio460753.this.pendingRingtoneType);
                                break;
                            // Any button other than positive falls through to the negative case
                            // and drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio460753.this.pendingRingtoneType = -1;
                                Audio460753.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio460753.this.pendingRingtoneType = -1;
                        Audio460753.this.pendingTrackIndex = -1;
                    }
                };
                // The rationale dialog shows first, and the system permission request is made only
                // after the user confirms it.
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
            }
        }
        else
        {
            switch (pendingRingtoneType)
            {
                case SOUND_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First step of set-as-sound when the app cannot write system settings. After confirmation it
     * opens the system write-settings screen for this package, and onActivityResult rechecks the
     * permission before continuing to requestStoragePermission with the stored pending pair.
     */
    private void requestSettingsPermission(int pendingRingtoneType, int pendingTrackIndex)
    {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio460753.this.pendingRingtoneType = -1;
                        Audio460753.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio460753.this.pendingRingtoneType = -1;
                Audio460753.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Sets the total-time label, finding and caching the view on first use.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the elapsed-time label, finding and caching the view on first use. The blinker and
     * progressUpdater reach the same view through currentTimeView.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Passing -1 takes the accent color from the toolbar theme's text color. If no toolbar theme
     * attribute exists, the accent keeps its current value. The inactive color is then derived
     * from the accent through getSecondaryColor, or equals the accent. Transport icons and time
     * labels get the accent color, and both mode indicators get the inactive color.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
            this.accentColor = accentColor;
        this.inactiveColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.accentColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.accentColor);
    }

    /**
     * Mirrors the last title text set, is kept in the instance state, and is compared with the
     * no_track string to decide whether later updates may overwrite the title.
     */
    private String statusText;

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects the row, then starts the service with its play action and the track index, after
     * handing it this playlist from position 0. It does nothing if the adapter has no item at the
     * index or the service is not connected. recyclerView must already exist, because its adapter
     * is read without a null check.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlayerState treat the title as unset, so the
            // new track's now-playing text replaces the old one.
            trackTitleView = null;
            // If not bound, the new binding's onServiceConnected refreshes the controls. Otherwise
            // they are refreshed right away.
            if (! serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerState();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other value throws
     * IllegalArgumentException, and the callers pass only the three types used in setAsSound.
     */
    private String getSoundTypeName(int ringtoneType)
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
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Reports false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A null
     * manager is treated as having phone service.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager mTelephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean isTablet = (mTelephonyManager != null &&
            mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        return ! isTablet;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the result is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        return can;
    }


    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Final step of set-as-sound. It checks in turn for mounted external storage, a playlist, a
     * valid row with an item, a non-stream track, and a phone if the type is ringtone. Each
     * failure shows a long toast. On success SetRingtoneService gets the item, the playlist folder
     * and the type, and it reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int selectedIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(selectedIndex))
                {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // For example, a device with PHONE_TYPE_NONE may still set notification
                        // and alarm sounds, but a ringtone request is refused with a toast.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping its playing track selected. At both
     * call sites the field playlist was just set to newPlaylist, so matches below compares the
     * service list with the new list. The service always ends up holding newPlaylist at position
     * 0, and when the service already had a list, newPlaylist takes over its player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (! servicePlaylist.matches(playlist))
                {
                    // The index is carried over only when the service list differs in content but
                    // is the same list by identity, which is the case after a reload.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the track that the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item it is
                    // playing. Otherwise the item is looked up in the new list, first by item and
                    // then by uri. For example, if the playing track moved from row 3 to row 5 in
                    // the reloaded list, indexOf returns 5.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // A lookup that found nothing gives -1, which fails this check, so the new
                    // list keeps its own selection.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A background color of -1 leaves the controls background unchanged. The accent color is
     * handed to applyThemeColors with the same -1 convention.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColors(accentColor);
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

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460753_activity_title);
    }

    /**
     * Ads show only when the shared license checker allows them.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return sLicenseChecker.isAllowed(this, "none");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460753_activity_title);

        // Inflates the transport controls into the stub. With NO_ID the inflated root keeps the id
        // from its own layout, so later findViewById calls resolve against that layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter without checking for null, so the layout must
        // contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppTheme.getThemeId(this);

        // This local also becomes true when a metadata fetch was in flight, while the field holds
        // only the saved flag. The two combine at the loadPlaylist call to choose the maximum age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu keeps the refresh item and resumes its spinner
            // after rotation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra. A recreated activity has a saved state, so
        // rotating does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Binding callback that reconciles playlists. If the service already plays a non-empty
        // list that is the same list, the activity adopts the service's object so both share one
        // state. If the service has no list or an empty one, it receives the activity's list. Then
        // any pending autoplay request runs.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshPlayerState();
                // A paused service leaves the time label steady rather than blinking.
                if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.stop();
                }

                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // This mirrors refreshList's autoplay check. Whichever of the two first has
                    // both a playlist and a service consumes the request.
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        // Unlike refreshList, this path starts track 0 without checking whether
                        // the service is already playing.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        // When the cache service connects, it switches to the shared cache file and merges this
        // activity's own cache file into it. CacheSyncTask then reconciles every row's cache
        // record on a background thread.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.mergeAndDelete("Audio460753_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio460753.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                pendingTask = null;
            }
        };

        // If the manager is idle, an expandable list is loaded from the saved file and the result
        // arrives through PlaylistManagerReceiver. A plain list is built at once from the resource
        // arrays. If the manager is already busy, no new request is sent, and a running expansion
        // only turns on the refresh spinner.
        if (! Audio460753_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460753_track_types, R.array.Audio460753_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                boolean loadList = ((! this.showingTrackInfo) && (! showingTrackInfo));
                // For example, a normal launch accepts a saved playlist up to 86400000 ms (one
                // day) old, while restoring the track info dialog passes 0.
                long maxAge = (loadList ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio460753/playlist_182";
                builder = builder.addTracks(this, R.array.Audio460753_track_files, R.array.Audio460753_track_titles,
                        R.array.Audio460753_track_descriptions, R.array.Audio460753_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460753_track_types, R.array.Audio460753_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio460753_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }


        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Continues set-as-sound after the write-settings screen closes. If the permission is now held
     * and a request is pending, the chain moves on to the storage step. If not, the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as start
     * intents. Previous and next go to the service only when it plays this list, and otherwise
     * move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service receives null and index 0. Otherwise it resumes
                    // from the playlist's current row.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio460753_activity_title);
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
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between two states. For example, SEQUENTIAL becomes SHUFFLE with
                // the shuffle-on toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio460753_activity_title);
    }

    /**
     * Builds a row's menu. Each item's group id is the action and its item id is the row position,
     * which onContextItemSelected decodes. The ringtone entry needs a phone, and every entry also
     * depends on its show flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;
        if (! playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasPhoneService())
        {
            menu.add(SOUND_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption)
        {
            menu.add(SOUND_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption)
        {
            menu.add(SOUND_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenuItem)
        {
            menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches on the group id, with the item id as the row index. An item id of -1 and any
     * unknown group go to the superclass. handled stays true for every known group, even when the
     * branch has nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        boolean handled = true;
        int itemId = item.getItemId();
        int selectedIndex = itemId;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId == GROUP_SHARE) {
                if (showShareMenuItem) {
                    String text;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(selectedIndex);
                        if (playlistItem != null) {
                            text = describeItem(playlistItem);
                        } else {
                            text = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        text = null;
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (text != null) {
                        boolean empty = (text.length() == 0);
                        if (empty) {
                            // Falls back to a listening_to line built from the app name.
                            text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                        }
                        /*
                        Create the Intent used by the Share menu
                        */
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } else if (groupId == GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    }
                }
            } else if (groupId == SOUND_NOTIFICATION) {
                // Each sound group first checks the system-settings permission and then continues
                // through the storage permission before setAsSound runs.
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SOUND_NOTIFICATION, selectedIndex);
                    } else {
                        requestSettingsPermission(SOUND_NOTIFICATION, selectedIndex);
                    }
                }
            } else if (groupId == SOUND_ALARM) {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SOUND_ALARM, selectedIndex);
                    } else {
                        requestSettingsPermission(SOUND_ALARM, selectedIndex);
                    }
                }
            } else if (groupId == SOUND_RINGTONE) {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SOUND_RINGTONE, selectedIndex);
                    } else {
                        requestSettingsPermission(SOUND_RINGTONE, selectedIndex);
                    }
                }
            } else if (groupId == CONTEXT_DOWNLOAD_PLAY) {
                // Downloads the track and plays it when the download finishes. The play intent
                // carries the index, the playlist id, the manager prefix and a nested
                // PendingIntent that reloads the saved playlist, so playback can start even if
                // this activity is gone.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // PendingIntents with the same intent and request code would be reused
                        // with their old extras, so each gets a fresh id from IdGenerator.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460753_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio460753_PlaylistManager.createLoadIntent(this, "Audio460753_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service gets the call directly. Otherwise a DOWNLOAD
                            // intent starts the service and carries the same play-on-finish
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio460753_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (groupId == CONTEXT_PLAY || groupId == CONTEXT_DONE) {
                playTrack(selectedIndex);
                getEventName();
                getString(R.string.Audio460753_activity_title);
            } else if (groupId == CONTEXT_CANCEL_DOWNLOAD) {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
            } else if (groupId == CONTEXT_QUEUE) {
                // Queues the download without playing it, with the same bound-or-intent choice as
                // the download-and-play branch. Live streams and items that cannot be downloaded
                // are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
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
            } else if (groupId == CONTEXT_DELETE_FILE) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                            cacheService.deleteCache(audioItem.uri);
                    }
                }
            } else if (groupId == CONTEXT_STOP) {
                // Stop and pause act only when the row is the current track of the list the
                // service is playing, so a stale menu on another row does nothing.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == CONTEXT_PAUSE) {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else if (groupId == CONTEXT_RESET) {
                // Reset rewinds the playing track to 0 when the row is current, and in both cases
                // sets the cached size of the row's uri to 0. The rows are redrawn only if
                // something changed, which needs either the current track or a bound cache
                // service.
                if (audioService != null && playlist != null) {
                    boolean wasStopped = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                        }
                        wasStopped = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                            wasStopped = true;
                        }
                    }

                    if (wasStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else {
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill, and both dismissal paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch. removeDialog discards the
                // managed instance, so the next showDialog builds a fresh one and onPrepareDialog
                // starts a new fetch.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                };
                progress.setOnCancelListener(cancelHandler);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display of a dialog. For the info dialog it fills each section and hides
     * any section whose text is empty. For the progress dialog it starts the metadata fetch here,
     * so the same code covers both the first show and a dialog restored after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
                // Each section below hides its heading, divider and text together when its value
                // is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView;
                    View headingView;
                    View lineView;
                    TextView dataView;
                    titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text = trackInfoTitle;
                        else
                            text = getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText(trackInfoArtist);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (dataView != null)
                            dataView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText(trackInfoAlbum);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (dataView != null)
                            dataView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText(trackInfoYear);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (dataView != null)
                            dataView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (dataView != null) {
                            dataView.setText(trackInfoShoutcast);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (dataView != null)
                            dataView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (dataView != null)
                        {
                            dataView.setText(trackInfoDescription);
                            dataView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog lays out.
                                // Otherwise the content height would still be zero and the saved
                                // offset would be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (dataView != null)
                            dataView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                if (gettingTrackInfoItem != null)
                {
                    AudioItem item = gettingTrackInfoItem;
                    // Live streams use StreamInfoTask on the uri, unless the uri equals
                    // lastBadHtml, in which case empty metadata is shown without a network call.
                    if (item.type.isLiveStream())
                    {
                        if (differsFromLastBadHtml(item.uri))
                        {
                            this.gettingTrackInfoItem = item;
                            TrackInfoListener listener = new TrackInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        this.gettingTrackInfoItem = item;
                        TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this, item);
                        // Assets are opened from the playlist folder joined with the item uri. For
                        // example, folder Audio460753/playlist_182 and uri a.mp3 open
                        // Audio460753/playlist_182/a.mp3. When there is no playlist, that folder
                        // name is used as well.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(resultHandler);
                            trackInfoTask = task;
                            try
                            {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio460753/playlist_182";
                                if (folder != null && ! "".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor infoFile = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{infoFile});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // An asset that cannot be opened clears the fetch state and posts
                                // TrackDialogRunnable instead of leaving the progress dialog
                                // running with no task.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new TrackDialogRunnable(this, item));

                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // The progress dialog can be prepared with no item, for example after a
                    // cancel, so an error runnable is posted instead.
                    if (handler != null)
                        handler.post(new Audio460753_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the resolved modes. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem menuItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem menuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refreshInProgress means the spinner should show as soon as the refresh item exists.
     * refreshNeeded decides whether the refresh item stays in the menu, and refreshMenuItem is set
     * only while it does.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /** Called when an Action Bar item is selected.
     *
     *  The return value is true if the option menu item was handled here.
     *  If true the item will not be dispatched to the parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460753_activity_title);
                handled = true;
                break;
            // The repeat items act only when a playlist exists. Without one, handled stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text once it is prepared, skipping the
                // no_track placeholder, and appends the uri for remote items. Without a prepared
                // service it describes the playlist's current row, and empty text falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                boolean empty = (text.length() == 0);
                if (empty) {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                /*
                Create the Intent used by the Share menu
                */
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // handled stays false for the shuffle items, so after the mode changes the item also
            // goes to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
        }
        if (! handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /** Called when the activity is finishing. */
    @Override
    public void onDestroy()
    {
        // Cancels any metadata fetch and drops the item and service references. The blinker is
        // stopped so it no longer touches the views.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;


        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause, so the last scroll place
        // survives the process being killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code is the sound group that requestStoragePermission passed. Only the first
     * result is checked, and an empty array (an interrupted request) counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case SOUND_RINGTONE :
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SOUND_NOTIFICATION :
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SOUND_ALARM :

            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including ones sent to the superclass, so a pending request
        // never outlives one permission answer.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the screen, a list the manager has already expanded is expanded again, and
        // a saved one is reloaded if it is under one day old. Any other status leaves the list as
        // it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio460753_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated rather than finished. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads back. The info dialog's scroll offset is captured only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start, under the same guard, and onStop unbinds them
        // together. BIND_AUTO_CREATE creates a service if it is not running.
        if (! serviceBound && ! bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered on LocalBroadcastManager, so they receive only broadcasts
        // sent inside this process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio460753.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio460753.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio460753.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Until the service connects, this shows the no-track state with the seek bar disabled.
        refreshPlayerState();
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    public void onStop()
    {
        super.onStop();
        // Don't persist the playlist while the manager is saving or expanding it
        if (playlistExpandable && ! Audio460753_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when only bindRequested is set covers a bind that had not yet connected. Both
        // flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        // Clearing seekBar ends the progressUpdater chain, because the updater does nothing when
        // the seek bar is null.
        seekBar = null;
        stopProgress();
    }

    /**
     * If the refresh item exists, its action view is expanded to show progress and nothing is left
     * pending. If not, refreshInProgress records the request so onCreateOptionsMenu can call this
     * again once the item exists.
     */
    private void startProgress()
    {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        refreshInProgress = startProgress;
    }

    /**
     * Collapses the refresh action view if present and clears the pending flag, so a later menu
     * rebuild does not restart the spinner.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * The share item is forced into the action bar, or removed when share actions are off. The
     * refresh item is kept only for expandable lists, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem actionShareItem = menu.findItem(R.id.share);
            if (actionShareItem != null)
            {
                actionShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionShareItem != null)
                {
                    actionShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            MenuItem itemRefresh = menu.findItem(R.id.refresh);
            refreshMenuItem = itemRefresh;
            if (refreshInProgress)
                    startProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Syncs the controls with the service. The seek bar is enabled only while the service plays
     * this list. When prepared, it sets the duration, title, elapsed and total time, and starts
     * the one-second poll if playing. Otherwise it resets every control to the no-track state and
     * redraws the rows.
     */
    private void refreshPlayerState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean isSamePlaylist = isServicePlayingPlaylist();
            if (audioService != null && isSamePlaylist)
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The title is replaced only when it is unset or shows no_track. playTrack
                    // clears trackTitleView so a new track's text wins, while an error title set
                    // by the receiver stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String position2;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        position2 = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position2 = "0:00";
                    }
                    setCurrentTime(position2);
                    total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00 rather than formatted.
                    if (total != -1)
                    {
                        position2 = TimeFormatter.format(total);
                    }
                    else
                    {
                        position2 = "0:00";
                    }
                    setTotalTime(position2);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list. The
                        // label follows the thumb either way, and changes made in code from the
                        // poll are ignored here.
                        if (fromUser && audioService != null)
                        {
                            boolean isSamePlaylist = (isServicePlayingPlaylist());
                            if (isSamePlaylist)
                                audioService.seekTo(progress);
                            String position = TimeFormatter.format(progress);
                            setCurrentTime(position);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's playlist while
     * keeping the user's stored modes, sync it to the service and redraw. NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist servicePlaylist;
            boolean synchFromService = false;
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced, because it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // was playing this one.
                synchFromService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                servicePlaylist = Audio460753_PlaylistManager.getCurrentPlaylist();

                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is written back at once, after the new modes and service
                    // index are applied.
                    savePlaylist();
                    if (synchFromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    // A paused service leaves the elapsed time steady.
                    if (audioService != null && isServicePlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                synchFromService = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                servicePlaylist = Audio460753_PlaylistManager.getCurrentPlaylist();

                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (synchFromService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopProgress();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("com.mivorio.dev717264.app887919.Audio460753.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusId = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusId != null)
                {
                    // Enum.valueOf throws on a status name that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusId);
                    switch (status)
                    {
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

    /**
     * Applies service broadcasts to the controls, but only while the service plays this activity's
     * list. Broadcasts about another list are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState playbackState;
            boolean isSamePlaylist = isServicePlayingPlaylist();

            if (! isSamePlaylist)
                return;
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. A missing or unknown name
                // makes valueOf throw.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        // A stopped service blanks the title, unless it already shows no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so each row's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    String positionText;
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                          statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
            {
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
     * Runs on a background thread once the cache service connects, walking the playlist to bring
     * each cache record in line with the files on disk and with what the service is playing. The
     * activity field must be set before execute. It returns whether any record changed, and
     * onPostExecute then redraws the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio460753 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshList = false;
            boolean isSamePlaylist;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    AudioItem currentItem;
                    isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isSamePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Checked on each row, so cancelling the task from onStop ends the loop
                        // early.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        CacheItem.CacheState status;
                        if (activity.cacheService.hasCacheItem(url))
                        {
                            boolean haveVisibleFile;
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A record marked downloaded whose file is missing, or which exists
                            // while caching is disabled, loses the downloaded flag.
                            if (cacheItem.downloaded)
                            {
                                haveVisibleFile = (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (! haveVisibleFile)
                                {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    refreshList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                haveVisibleFile = (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (haveVisibleFile)
                                {
                                    activity.cacheService.setItemDownloaded(url, true);
                                }
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                refreshList = true;
                            }
                            status = cacheItem.state;
                            // When auto-download is on, queued records are handed back to the
                            // download queue, except live streams and items that cannot be
                            // downloaded.
                            if (downloadQueued && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && ! item.type.isLiveStream())
                                {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING))
                            {
                                if (! isSamePlaylist || ! isCurrentItem)
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }
                        // The current row's status is taken from the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. If the service is doing neither,
                        // the row is skipped and its record left as it is.
                        if (isSamePlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    status = CacheItem.CacheState.STREAMING;
                                else
                                    status = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                status = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            activity.cacheService.setItemStatus(url, status);
                            refreshList = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and playback marks stay as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.cacheService.hasCacheItem(url))
                        {
                            boolean haveVisibleFile;
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded)
                            {
                                haveVisibleFile = (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (! haveVisibleFile)
                                {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    refreshList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                haveVisibleFile = (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (haveVisibleFile)
                                {
                                    activity.cacheService.setItemDownloaded(url, true);
                                }
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            return refreshList;
        }

        /**
         * The result is unboxed from the Boolean that doInBackground returned. A cancelled task,
         * or an activity without a list view, skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean)result;
            if (! isCancelled() && refreshList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }
    }


}
