/*
 * Drives a playlist screen that plays tracks through a bound AudioService, mirrors that service's
 * state in the on-screen controls and list, and offers per-track actions such as setting a
 * ringtone, sharing, caching and showing track info. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them. The connection callbacks reconcile the activity's playlist field with the
 * service's list. The playlist is either built straight from resource arrays in onCreate or loaded
 * and expanded by Audio460701_PlaylistManager, whose broadcasts replace that field and resync the
 * service. Shuffle and repeat modes are stored in shared preferences and read back through
 * getShuffleMode and getRepeatMode, and track info flows through two managed dialogs fed by
 * background TrackInfoTask subclasses.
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
 * Serves as its own click listener for the transport buttons and as the adapter's listener for row
 * clicks and row context menus, so the adapter built in refreshList passes `this` twice.
 */
public class Audio460701 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Ids for the managed dialogs: showDialog creates them once through onCreateDialog and refills
     * them through onPrepareDialog each time they are shown, and removeDialog discards the cached
     * instance so the next show rebuilds it.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started by requestSettingsPermission;
     * onActivityResult matches on it to resume a pending sound request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * These values travel as the RINGTONE_TYPE extra and soundLabel accepts only them; they differ
     * from the menu group codes (the alarm group is 3, the alarm sound type is 4), so
     * requestSoundPermission and onRequestPermissionsResult translate between the two sets
     * explicitly.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    // Context menu groups; the first three are also used as permission request codes
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    /**
     * Each context menu item carries its track index as the item id and one of these groups as the
     * group id, and onContextItemSelected switches on the group to choose the action.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track-info
     * groups; the groups from here down are handled in onContextItemSelected whenever an item with
     * that group id reaches it.
     */
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Shared by every instance; shouldShowAds asks it whether ads are allowed for the key "none".
     */
    private static MivorioActivity.AdGate featureFlags = new MivorioActivity.AdGate();

    /**
     * Null until audioConnection.onServiceConnected runs and again after onDestroy, which is why
     * almost every use is null-checked; it is filled from the binder's serviceRef.
     */
    private AudioService audioService;
    /**
     * Local broadcast manager taken in onCreate; the three receivers are registered on it in
     * onStart and removed in onStop, so they only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; the context menu actions call it directly when present
     * and otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown on this screen. It is swapped wholesale when the playlist manager reports a
     * load or expansion, and isServicePlaylist compares it with the service's list to decide
     * whether playback belongs to this screen.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether later updates may overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColor; activeColor tints enabled controls and modes
     * that are on, inactiveColor tints the shuffle and repeat icons when their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only when the connection completes, while bindRequested turns true
     * as soon as bindService is called. onStart binds only when both are false so the services are
     * never bound twice, and onStop unbinds when either is true so a bind still in flight is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private int layoutColor;

    /**
     * Assigned in onCreate before anything else uses it; playTrack, updateControls and the
     * receivers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    /**
     * Switches for the sound and share features: they decide both whether an entry is added to a
     * menu and whether its handler acts. All start true and nothing in this class changes them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * Flipped on each BlinkTimer tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created by cacheConnection each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means not yet resolved; onCreate fills it from AppTheme, and the share actions use it to
     * look up the app name for their fallback text.
     */
    int themeId = -1;
    /**
     * True when the track arrays have to be expanded by the playlist manager rather than built
     * directly; it is kept across recreation in instance state and decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play request with no explicit track; refreshList and onServiceConnected consume it by
     * playing track 0.
     */
    private boolean autoPlayPending;
    /**
     * pendingType and pendingTrack hold the menu group and track index of a sound request while
     * permission dialogs or the settings screen are up; -1 in either means nothing is pending, and
     * every dialog outcome resets both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private boolean retainingInstance;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first has both the service and the playlist plays it once
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; track-info
     * callbacks use it to change dialogs later rather than inside their own call.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Action item whose expanded view shows refresh progress. refreshing records a start request
     * made before the menu existed so onCreateOptionsMenu can replay it, and needRefresh decides
     * whether the item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean needRefresh;

    // Track information
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched, or null. Task callbacks compare it by identity with their
     * own item, so a result arriving after a cancel or a newer request is ignored.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned empty metadata; isNewHtml compares against
     * it so that stream is not queried again, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should display its fields; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;


    /**
     * When the refresh item exists its action view is expanded at once and no deferred request is
     * kept; otherwise the request is remembered and onCreateOptionsMenu calls this again once the
     * item has been found.
     */
    private void startRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        }
        else
        {
            // Start the progress once the action item is available
            refreshing = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always drops a deferred start, so a
     * refresh that ends before the menu appears leaves no progress behind.
     */
    private void stopRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Each tick writes the current flag to the time view and then inverts it, so successive ticks
     * alternate visible and invisible. Paused states start the timer and showCurrentTime stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Rebuilds the transport area from the service. When the service holds this screen's playlist
     * it enables the seek bar, sets its max to the track duration, shows elapsed and total time
     * and schedules progressUpdater once a second while playing; otherwise it disables the bar and
     * shows 0:00, 0:00 and the no-track text. The seek bar is looked up afresh on each call
     * because onStop clears the field.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        boolean enableSeekBar = false;
        if (audioService != null)
        {
            if (isServicePlaylist())
            {
                if (!enableSeekBar)
                {
                    seekBar.setEnabled(true);
                    enableSeekBar = true;
                }
                // Until the player is prepared, duration and position are not read; the bar is
                // simply reset to 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    int progress;
                    // The title is reread from the service only when it looks unset. playTrack
                    // clears trackTitleView just before calling this, so a new track always gets
                    // its text, while an error message set by a broadcast is otherwise left in
                    // place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position yet; the bar and time then
                    // show zero instead of formatting the -1.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1)
                    {
                        String time = TimeFormatter.format(progress);
                        setTotalTime(time);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // progressUpdater posts itself again every 1000 ms while the service is
                        // playing, so this one post starts a chain that ends when playback stops.
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls from the updaters also reach this
                        // callback with fromUser false; checking it keeps those calls from seeking
                        // the player back onto the position just read from it.
                        if (fromUser && audioService != null)
                        {
                            // The time text follows the drag even when the service holds another
                            // list, but only this screen's list is actually seeked.
                            if (isServicePlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }
                });
                updatePlayPause(audioService.isPlaying());
                enableSeekBar = true;
            }
        }

        // Fallback when no service is bound or it is playing a different list: reset everything to
        // the idle look and rebind the rows so none keeps a playing state.
        if (!enableSeekBar)
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPause(false);

            // Show timers
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the list through the manager's static slot and then starts its SAVE action with
     * the playlist file name, so the list is already in place when the service handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.action.SAVE", null, this, com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460701_playlist.json");

        // Signal to the playlist manager that we have a playlist available
        com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink timer may have left the time view invisible, so stopping the timer alone is not
     * enough; the view is forced visible as well.
     */
    private void showCurrentTime()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. With a title it reads "title (album, artist, year)"
     * listing only non-empty parts, adds the uri for remote items, and falls back to the uri when
     * there is no title; the result is always wrapped in the listening_to string. Example: title
     * "Song", empty album, artist "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String nowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            if (title != null && title.length() > 0)
            {
                final boolean isAlbum;
                final boolean isArtist;
                final boolean isYear;

                isAlbum = album != null && album.length() > 0;
                isArtist = artist != null && artist.length() > 0;
                isYear = year != null && year.length() > 0;

                nowPlayingText = title;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (isAlbum || isArtist || isYear)
                {
                    nowPlayingText += " (";
                    if (isAlbum)
                    {
                        nowPlayingText += album;

                        if (isArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (isYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (isArtist)
                    {
                        nowPlayingText += artist;

                        if (isYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (isYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else
            {
                title = audioItem.uri;
                if (title != null && title.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved playlist file, passing how old the saved copy may be;
     * onCreate and onRestart pass 86,400,000 ms (24 × 60 × 60 × 1000, one day), and onCreate
     * passes 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.action.LOAD", null, this, com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460701_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the in-flight task and item first, so late callbacks and the progress dialog's cancel
     * handler find nothing to act on. The rest is posted to the handler: it removes the progress
     * dialog, fills the track fields and shows the info dialog. Artist, album and year are set to
     * empty strings so onPrepareDialog hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String description = "";
                    // Compared by identity with the shared empty instance; empty or null metadata
                    // leaves just the item title and an empty status block.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // The stream's current song is appended after a blank line under the
                            // item title, using the platform line separator.
                            trackTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }
                        // A non-zero status reads as online, zero as offline, followed by listener
                        // counts, peak, maximum and bitrate, each on its own line.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += nl;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        description += nl;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        description += nl;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners);
                        description += nl;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                    }
                    trackShoutcast = description;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps whatever drawable is set and only tints it active; sequential and any other
     * mode reset the standard shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (playlistMode)
            {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each when
     * turning shuffle on, then updates the icon, stores the mode name under PLAYLIST_MODE in
     * getPrefs and shows the optional toast; a null or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        else
        {
            serviceList = null;
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when it is not already in the same order
                // as the activity's list, so two lists that agree on order are not shuffled a
                // second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Off shows the plain repeat drawable tinted inactive, one-track shows the repeat-one drawable
     * tinted active, all-tracks shows the plain drawable tinted active; any other value falls back
     * to the off look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode playlistMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (playlistMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode while the activity's list field is set directly;
     * the mode name is then stored under REPEAT_MODE so getRepeatMode returns it on later reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirm(String confirmText, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(confirmText).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Both callbacks run on the main thread, so they can touch views and fields directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service returns a ServiceBinder.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Controls are redrawn first, then a paused service playing this list starts the
            // blinking time, then the playlists are reconciled and any auto-play request is
            // consumed.
            updateControls();
            if (audioService != null && isServicePlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // When the service already holds a non-empty list that is the same
                        // playlist, the activity adopts the service's instance so index changes
                        // made by either side are seen by both, and the adapter is repointed at
                        // that instance.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // When the service has no list or an empty one, it is handed this screen's
                        // list without auto-play or a start offset.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlayTrack >= 0)
                    {
                        // Auto-play starts only when the service is stopped, or paused on a
                        // different playlist, so a track that is already playing or paused in this
                        // list is not interrupted; the request is dropped either way.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };

    /**
     * On connect the service switches to the shared cache file, folds this screen's own cache file
     * into it and deletes that file, then a fresh CacheSyncTask reconciles cache records with the
     * current playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playlistLoader = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460701_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460701.this;
            cacheSyncTask.execute();
        }
    };

    /**
     * The view is looked up lazily and kept; if the layout has no such view the text is simply
     * dropped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means take the text color of the toolbar theme; otherwise the given color is
     * used. inactiveColor is then derived as that theme's secondary color relative to activeColor,
     * or equals activeColor when no toolbar theme is set. Shuffle and repeat icons start inactive,
     * and updateShuffleIcon and updateRepeatIcon retint them later.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Central test used to gate the controls, the progress updates and every service broadcast:
     * true only when a service is bound and holds the same playlist as this screen.
     */
    private boolean isServicePlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 changing system sounds requires a per-app write-settings grant that the user
     * gives in system settings; on earlier versions the manifest permission alone suffices, so the
     * check returns true.
     */
    private boolean canWriteSettings()
    {
        final boolean writeCheck;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeCheck = Settings.System.canWrite(this);
        }
        else
        {
            writeCheck = true;
        }
        return writeCheck;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
     * a live stream and that a ringtone is asked for only on a device with telephony; each failure
     * shows a long toast and stops. On success SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        boolean storageMounted = isStorageMounted();
        if (!storageMounted)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
            {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundLabel(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                }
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
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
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

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index current in the activity's list, takes the item from the adapter, and only if
     * one exists hands the list to the service and starts its play action with TRACK_INDEX. The
     * cached title view is cleared so the next updateControls rereads the now-playing text. An
     * unbound service is bound now; a bound one gets its controls redrawn at once.
     */
    private void playTrack(int arrayIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(arrayIndex);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter rather than the playlist, so the adapter has to be set
        // already; with no adapter nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(arrayIndex);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", arrayIndex);
                startService(startIntent);
                this.trackTitleView = null;
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so the text survives into
     * onSaveInstanceState and is reapplied in onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a sound type to its display label and throws IllegalArgumentException for anything
     * else. Passing a menu group such as 3 instead of SOUND_TYPE_ALARM (4) throws "Invalid type:
     * 3".
     */
    private String soundLabel(int type)
    {
        String typeLabel = null;
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return typeLabel;
    }

    /**
     * Returns "audio_event": the literal "Audio" lowercased plus the suffix.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a placeholder playlist with the manager carrying the name, source, current modes
     * and this class as owner, then sends the EXPAND action with the four track resource arrays,
     * the playlist file name and a request to save afterwards. Refresh progress starts here and is
     * stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.action.EXPAND", null, context, com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460701/playlist_139";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Signal to the playlist manager whose job this is
        com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460701_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460701_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460701_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460701_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460701_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter on first use or repoints it at the current list, then restores the saved
     * scroll position. It then consumes an auto-play request the same way onServiceConnected does;
     * while the service or the playlist is missing it returns early and leaves the request for the
     * connection callback.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460701));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        if (playlist == null || audioService == null)
        {
            return;
        }
        if (autoPlayTrack >= 0)
        {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Same rule as in onServiceConnected: play only when the service is stopped, or paused
            // on another list.
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (!autoPlayPending)
        {
            return;
        }
        else
        {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
            {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Installs newPlaylist in the service, first carrying over the service's state. When the
     * service's list no longer matches the activity's but is the same playlist as newPlaylist, its
     * current track is kept: the old index is reused if it still points at the service's current
     * item, otherwise the item is searched for in newPlaylist by identity and then by uri. If the
     * service plays a different playlist altogether the method returns without touching it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track the service is on as the current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's list has index -1 while its current item is X, and X
                    // sits at position 4 of the new list; the lookup yields 4 and
                    // setCurrentIndex(4) follows. If X is not in the new list the index stays -1
                    // and the current index is left unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whenever the service had a list, whether or not a
                // track index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes. Scroll position and player
     * state are kept elsewhere, in the activity's own getPreferences store.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readRepeatMode always returns a value when the preferences file is available, since its
     * default is OFF, so the playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value first, defaulting to SEQUENTIAL, and the other
     * fallbacks only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum valueOf throws IllegalArgumentException when the stored name is not one of the
            // constants.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode readShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first-visible row, 0 when nothing was saved; it does nothing until the
     * layout manager exists.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), along
     * with the list's player state name and current index, so restoreScroll can return to the same
     * rows.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Save scroll position and player state
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * True only for the fully mounted read-write state; read-only or absent storage counts as not
     * mounted.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A layoutColor of -1 leaves the controls background untouched; the toolbar color always
     * passes to applyThemeColor, where -1 means derive it from the theme.
     */
    @Override
    protected final void applyColors(int layoutColor, int toolbarColor)
    {
        if (layoutColor != -1)
        {
            this.layoutColor = layoutColor;
            LinearLayout bottomControls = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomControls != null)
            {
                bottomControls.setBackgroundColor(this.layoutColor);
            }
        }
        applyThemeColor(toolbarColor);
    }

    /**
     * Each entry uses the row position as its item id, which is how onContextItemSelected learns
     * the track. The track-info entry is added only when the row has an item, and the ringtone
     * entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm)
            {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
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
     * Negative positions, such as rows no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio460701_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460701_activity_title);
    }

    /**
     * Ads are shown only when the shared gate allows the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return featureFlags.isAllowed(this, "none");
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
     * Called when the user returns from the write-settings screen. If the grant is now present the
     * saved request continues to the storage permission step with the same type and track;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrack != -1)
                {
                    requestSoundPermission(pendingType, pendingTrack);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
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
     * Play hands the list to the service and starts its play action at the current index, or 0
     * without a list. Pause and stop just send actions. Previous and next go through the service
     * when it holds this list; otherwise they only move the list's current index and redraw the
     * rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index sent is 0.
                startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                eventName();
                getString(R.string.Audio460701_activity_title);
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
            if (isServicePlaylist())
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
            if (isServicePlaylist())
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between the two modes with a toast saying which one is now active.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id, reading the track index from the item id; an id of -1 or an
     * unknown group goes to the base class, and every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int arrayIndex = item.getItemId();
        if (arrayIndex == -1)
        {
            // The context menu wasn't opened by one of our menu items
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId)
        {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(arrayIndex);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The three sound groups follow the same path: with write-settings access they go
            // straight to the storage permission step, otherwise they first send the user to
            // system settings, and onActivityResult resumes from there.
            case MENU_GROUP_RINGTONE:
                if (allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(MENU_GROUP_RINGTONE, arrayIndex);
                    }
                    else
                    {
                        requestSettingsPermission(MENU_GROUP_RINGTONE, arrayIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (allowNotification)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(MENU_GROUP_NOTIFICATION, arrayIndex);
                    }
                    else
                    {
                        requestSettingsPermission(MENU_GROUP_NOTIFICATION, arrayIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (allowAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(MENU_GROUP_ALARM, arrayIndex);
                    }
                    else
                    {
                        requestSettingsPermission(MENU_GROUP_ALARM, arrayIndex);
                    }
                }
                break;
            // Sends plain text built by nowPlayingText through a chooser-less ACTION_SEND, falling
            // back to "listening to" plus the app name, or shows a toast when there is no list or
            // item.
            case MENU_GROUP_SHARE:
                if (allowShare)
                {
                    Intent sendIntent = null;
                    int errorMessage = 0;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(arrayIndex);
                        if (audioItem != null)
                        {
                            String shareMessage = "";
                            shareMessage += nowPlayingText(audioItem);
                            if (shareMessage.length() == 0)
                            {
                                shareMessage = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorMessage = R.string.error_no_playlist;
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                    else if (errorMessage != 0)
                    {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads the item and plays it once cached. A PendingIntent for AudioService's PLAY
            // action carries the index, player type, playlist id, manager prefix, title and a
            // nested PendingIntent that reloads the saved playlist file; the cache service fires
            // it when the download finishes.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(arrayIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // PendingIntents that differ only in extras count as the same intent, so
                        // each one takes a fresh request code from IdGenerator to keep one
                        // download's intents from replacing another's.
                        int requestCode = IdGenerator.next();

                        Playlist castPlaylist = playlist;

                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", arrayIndex);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (castPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", castPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        }
                        Intent loadIntent = com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.createIntentLoad(this, "Audio460701_playlist.json");
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // The bound cache service is called directly; without a binding the
                            // same request goes through a DOWNLOAD intent with AUTOPLAY true and
                            // the PendingIntent as its extra.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getString(R.string.Audio460701_activity_title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no playback; only items that are downloadable and not live
            // streams qualify, as in the cache-and-play case.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(arrayIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Needs a bound cache service; without one nothing is cancelled.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(arrayIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_STREAM:
                playTrack(arrayIndex);
                eventName();
                getString(R.string.Audio460701_activity_title);
                break;
            // Pause and stop act only when the service is playing this screen's list and the row
            // is its current track, so acting on another row does nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track of the playing list it seeks to 0 and records a size of 0 for
            // the uri in the cache; for any other row only the cache record is reset, which needs
            // a bound cache service. The rows are redrawn only if something was reset.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean didReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(arrayIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(arrayIndex), 0);
                        }
                        didReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(arrayIndex), 0);
                        didReset = true;
                    }
                    if (didReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, without one, through a DELETE
            // intent naming the uri.
            case MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(arrayIndex);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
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
     * Sets up views and listeners, restores the saved instance state, then decides where the
     * playlist comes from. Unless the manager is already loading or expanding, an expandable list
     * is loaded from the saved file and anything else is built right away from the resource
     * arrays. Auto-play is taken from the launch intent only on a fresh start, so recreation does
     * not replay it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460701_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in the music_controls layout
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the layout can skip measuring it again on
        // item changes.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppTheme.getThemeId(this);
        }

        Bundle bundle;
        boolean useTrackTime = false;

        if (savedInstanceState != null)
        {
            bundle = savedInstanceState;
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // A track info dialog that was showing, or a fetch that was in progress, makes the
            // load below accept no age for the saved playlist (0 instead of one day).
            useTrackTime = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                useTrackTime = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Refresh state is restored so onCreateOptionsMenu can restart progress that was
            // running before recreation.
            refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            bundle = null;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460701_track_types,
                    R.array.Audio460701_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = !showingTrackInfo && !useTrackTime ? 1000 * 60 * 60 * 24 : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays with the stored modes, and the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460701/playlist_139";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460701_track_files, R.array.Audio460701_track_titles, R.array.Audio460701_track_descriptions, R.array.Audio460701_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the manager is already busy, so only the flags are recomputed;
            // after recreation they were restored from the bundle.
            if (bundle == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460701_track_types,
                        R.array.Audio460701_track_files);
            }

            if (com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }

        // Allow volume keys to apply to the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * The track info dialog is built once around an inflated view kept in trackInfoView so
     * onPrepareDialog can fill it on every show; OK and cancel both clear showingTrackInfo. The
     * progress dialog's cancel aborts the running task and removes itself so the next request
     * rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DLG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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
     * The share item is forced into the action bar with its icon. The refresh item stays only when
     * needRefresh is set, and a start deferred by startRefresh is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
                startRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a pending lookup and drops the service reference and blink timer before the base
     * class tears down the activity.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding so the list returns to the same rows. The
     * shuffle entries leave handled false, so the base class also sees them. Share prefers the
     * service's now-playing text while it is prepared, then the list's current item, then the
     * app-name fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                eventName();
                getString(R.string.Audio460701_activity_title);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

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

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio460701.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                Intent sendIntent = null;
                String currentTrack = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null)
                    {
                        // The no-track placeholder is not shared as a title; a remote item's uri
                        // is appended either way.
                        if (title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                        {
                            currentTrack += getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (currentTrack.length() > 0)
                            {
                                currentTrack += " ";
                            }
                            currentTrack += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentTrack += nowPlayingText(audioItem);
                }
                if (currentTrack.length() == 0)
                {
                    currentTrack = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(sendIntent);
                handled = true;
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause so refreshList and the refresh action can
        // restore it later.
        saveScroll();
        retainingInstance = false;
    }

    /**
     * For the info dialog each of the artist, album, year, trackShoutcast and description sections
     * has its heading, divider and text hidden when the field is empty and shown otherwise. For
     * the progress dialog it starts the lookup that suits the item: a stream query for live
     * streams, an asset read for bundled files, a remote query for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {

        super.onPrepareDialog(id, dialog);
        switch (id)
        {

            case DLG_TRACK_INFO:
                // Nothing is filled when the flag is off, so a recreated dialog keeps its old
                // contents rather than showing stale fields.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the scroll view has laid out its
                            // new text; scrolling before layout would have no content to move.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case DLG_GETTING_TRACK_INFO:
                // No item means the request was cancelled or already finished, for example after
                // recreation; removing the dialog is posted so it runs after the current show has
                // completed.
                if (trackInfoItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                final AudioItem audioItem = trackInfoItem;
                // Live streams whose uri matches lastBadHtml skip the query and open the info
                // dialog with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        this.trackInfoItem = audioItem;
                        TrackInfoTask.Listener onComplete = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata)
                            {
                                // Results are used only if this item is still the one being
                                // fetched; a cancel or a newer request changes the field and the
                                // result is dropped.
                                if (trackInfoItem == audioItem)
                                {
                                    if (metadata != TrackMetadata.empty())
                                    {
                                        showTrackInfo(audioItem, metadata);
                                    }
                                    else
                                    {
                                        // Remember the stream that failed so it isn't queried again
                                        lastBadHtml = audioItem.uri;
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        if (handler != null)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(onComplete);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        // Skip stream info task and just show track info
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = audioItem;
                    TrackInfoTask.Listener onComplete = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata)
                        {
                            // For non-stream items an empty result closes the progress dialog
                            // without showing any info and nothing is remembered, unlike the
                            // stream case.
                            if (trackInfoItem == audioItem)
                            {
                                if (metadata != TrackMetadata.empty())
                                {
                                    showTrackInfo(audioItem, metadata);
                                }
                                else
                                {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DLG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(onComplete);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = audioItem.uri;
                            // Asset items are opened relative to the playlist folder, or the fixed
                            // playlist path when there is no list; an empty folder uses the bare
                            // uri.
                            String folderName = playlist != null ? playlist.folder : "Audio460701/playlist_139";
                            if (folderName != null && !"".equals(folderName))
                            {
                                fileName = folderName + "/" + fileName;
                            }
                            // openFd throws IOException for a missing or compressed asset; the
                            // catch then shows the dialog with empty metadata instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(onComplete);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
        }

    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens, so the radio state follows changes made through the toolbar icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenuItem != null)
        {
            SubMenu playlistModeMenu = playlistModeMenuItem.getSubMenu();
            if (playlistModeMenu != null)
            {
                int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = playlistModeMenu.findItem(modeId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        playlistModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (playlistModeMenuItem != null)
        {
            SubMenu repeatModeMenu = playlistModeMenuItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                int modeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = repeatModeMenu.findItem(modeId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Ringtones can't be set on devices without telephony (e.g. Wi-Fi only)
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only a reported phone type of
        // NONE hides the ringtone option and blocks setting one.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The request code is the menu group set in requestSoundPermission; a grant maps it to the
     * matching sound type for the saved track. An empty result array, which the platform delivers
     * when the request is interrupted, counts as denied, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, SOUND_TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Only expandable lists are refreshed on return: an EXPANDED status expands again and a SAVED
     * status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate exactly, including "LastBad7Html". The dialog's
     * scroll offset is read from its view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, with the same flag pair guarding both binds so onStop
     * releases them together, and registers the service, ringtone and playlist-manager receivers
     * if they are not already registered. The final updateControls shows the idle state until the
     * connection callback redraws it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
                    this, AudioService.class);
            // The service is bound with its START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not already running.
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested, connected or not. unbindService throws
        // IllegalArgumentException for a connection that was never bound.
        if (serviceBound || bindRequested)
        {
            this.unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and any refresh progress
        // is cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * False for null and for the uri that last returned empty metadata, so that stream is not
     * queried again.
     */
    private boolean isNewHtml(final String htmlToShow)
    {
        return htmlToShow != null && !htmlToShow.equals(lastBadHtml);
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the user is
     * either shown a rationale whose OK button requests it or asked directly, and the answer
     * arrives in onRequestPermissionsResult. With the permission already granted the sound is set
     * at once and the pending request is cleared.
     */
    private void requestSoundPermission(final int type, final int arrayIndex)
    {
        pendingType = type;
        pendingTrack = arrayIndex;


        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirm(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The saved pendingType is used as the request code
                                        // because the dialog outlives this call; it is still the
                                        // menu group set above.
                                        ActivityCompat.requestPermissions(Audio460701.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case MENU_GROUP_RINGTONE:
                    setAsSound(arrayIndex, SOUND_TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsSound(arrayIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsSound(arrayIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this app's package and waits for onActivityResult
     * with REQUEST_MANAGE_WRITE_SETTINGS; declining or cancelling the confirmation drops the
     * pending request.
     */
    private void requestSettingsPermission(final int type, final int arrayIndex)
    {
        pendingType = type;
        pendingTrack = arrayIndex;

        showConfirm(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });

    }

    /**
     * Reconciles cache records with files on disk and with playback, off the main thread. The
     * activity field has to be set before execute, as cacheConnection does. It returns whether any
     * record changed, and isCancelled is checked on each item so onStop's cancel ends the loop
     * early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio460701 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isUpdateNeeded = false;

            if (activity.playlist != null &&
                    activity.cacheService != null)
            {
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    AudioItem nowPlayingItem;
                    // Playback status is written only for the list the service is actually
                    // playing; for another list nothing counts as the current track.
                    boolean isMyList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isMyList)
                    {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlayingItem = AudioItem.empty();
                    }
                    AudioItem audioItem;
                    boolean isCurrentTrack;
                    int count = activity.playlist.size();
                    Audio460701 audio = activity;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = audio.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String itemId = audioItem.uri;

                        isCurrentTrack = audioItem.isSameAs(nowPlayingItem);
                        if (audio.cacheService.hasCacheItem(itemId))
                        {
                            CacheItem cacheItem = audio.cacheService.getCacheItem(itemId);
                            if (cacheItem.downloaded)
                            {
                                // A downloaded flag survives only if caching is enabled and the
                                // named file exists under the cache path, so turning caching off
                                // clears every downloaded flag on the next sync.
                                boolean isDownloaded = autoCacheEnabled && audio.cacheService != null && cacheItem.fileName != null
                                        && (cacheItem.fileName.length() > 0) && new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!isDownloaded)
                                {
                                    audio.cacheService.setItemDownloaded(itemId, false);
                                    isUpdateNeeded = true;
                                }
                            }
                            else
                            {
                                // The reverse case: a record in the DOWNLOADED state but not
                                // flagged gets flagged when its file exists and is reset to NONE
                                // when it does not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isAvailable = autoCacheEnabled && audio.cacheService != null && cacheItem.fileName != null
                                            && (cacheItem.fileName.length() > 0) && new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isAvailable)
                                    {
                                        audio.cacheService.setItemDownloaded(itemId, true);
                                    }
                                    else
                                    {
                                        audio.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    isUpdateNeeded = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, records left QUEUED are queued again; a stale
                            // PLAYING or STREAMING state on any track other than the one playing
                            // becomes STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    audio.cacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isMyList || !isCurrentTrack)
                                {
                                    audio.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                    isUpdateNeeded = true;
                                }
                            }
                        }
                        // The current track's record is set to STREAMING, PLAYING or PAUSED from
                        // the live service state; a stopped service leaves it as it is.
                        if (isMyList && isCurrentTrack)
                        {
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    audio.cacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    audio.cacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                }
                                isUpdateNeeded = true;
                            }
                            else if (audio.audioService.isPaused())
                            {
                                audio.cacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                isUpdateNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    Audio460701 audio = activity;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String itemId = audioItem.uri;

                        if (audio.cacheService.hasCacheItem(itemId))
                        {
                            CacheItem cacheItem = audio.cacheService.getCacheItem(itemId);
                            if (cacheItem.downloaded)
                            {
                                boolean isDownloaded = autoCacheEnabled && audio.cacheService != null && cacheItem.fileName != null
                                        && (cacheItem.fileName.length() > 0) && new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!isDownloaded)
                                {
                                    audio.cacheService.setItemDownloaded(itemId, false);
                                    isUpdateNeeded = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isAvailable = autoCacheEnabled && audio.cacheService != null && cacheItem.fileName != null
                                            && (cacheItem.fileName.length() > 0) && new File(audio.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isAvailable)
                                    {
                                        audio.cacheService.setItemDownloaded(itemId, true);
                                    }
                                    else
                                    {
                                        audio.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    isUpdateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            return isUpdateNeeded;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds; the rows are redrawn
            // only when something changed and the task was not cancelled.
            Boolean isUpdateNeeded = ((Boolean) result).booleanValue();

            if (!isCancelled() && isUpdateNeeded)
            {
                if (activity.recyclerView != null)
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

    /**
     * Runs once per second while playing: copies the service position into the seek bar and time
     * text, then posts itself again. The chain stops once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            int progress;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.format(progress);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing this
     * screen's list, so playback of another list shows play here.
     */
    private void updatePlayPause(boolean isPlaying)
    {
        isPlaying = isPlaying && isServicePlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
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
     * Ignores every broadcast while the service is not playing this screen's list. STATE_CHANGED
     * updates the controls per state and then redraws the rows; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isListening = isServicePlaylist();
            if (!isListening)
            {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00
                        // before the player reports Playing.
                        updatePlayPause(true);
                        showCurrentTime();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing reruns updateControls, which also restarts the once-per-second
                        // progress chain.
                        updateControls();
                        updatePlayPause(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPause(false);
                        showCurrentTime();
                        // On stop the title is blanked unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; while the service is stopped, a
                // real title is blanked instead, matching the Stopped handling above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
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

    /**
     * Handles the manager's results. A load or expansion adopts the manager's list with the
     * current modes, syncs it into the service, refreshes the list and icons, and pushes it to the
     * service if that had no list or the previous one. A failed load falls back to expanding the
     * resource arrays, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service against the
                // list this screen had until now.
                boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so that any fallback to the playlist's own mode
                // uses the old list; the new list then takes those modes instead of whatever it
                // was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mgrPlaylist = com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null)
                {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is written back through the manager right after loading.
                    savePlaylist();

                    if (notifyService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isServicePlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean notifyService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mgrPlaylist = com.mivorio.dev717264.app887919.Audio460701_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null)
                {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (notifyService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops whether or not the manager supplied a list.
                stopRefresh();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460701.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText hides the field of the same name and holds a status enum
                // name; valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
