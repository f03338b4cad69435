/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, using
 * AudioCacheService for downloads and the Audio460589_PlaylistManager service to load, expand and
 * save the playlist off the UI thread. onStart binds both services and registers three local
 * broadcast receivers. onStop saves an expandable playlist, then unbinds the services and
 * unregisters the receivers. The playlist field is shared with the service: each connection
 * callback or manager broadcast reconciles the two lists and pushes this screen's list into the
 * service when they describe the same tracks. Shuffle and repeat modes persist in a private
 * preferences file, and a track can become the ringtone, notification or alarm sound once the
 * settings and storage permissions are granted.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; updateAdapter passes this instance twice to the PlaylistAdapter
 * constructor for those two roles.
 */
public class Audio460589
    extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * or starts it on every show, so showing DIALOG_GETTING_TRACK_INFO is what launches a metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown as an indeterminate progress dialog while a track info task runs; onTrackInfoReady
     * removes it and then shows DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the first three are also used as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    /**
     * Only groups 1 to 3 reach requestPermissions, because setAsSound and
     * requestSettingsPermission are called only with those groups; the share and track info groups
     * have no permission step.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are dispatched by the inner switch in onTrackContextMenu's default branch,
     * where an action runs only if the item is valid for it.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean sAutoStart = true;

    /**
     * One gate shared by every instance of this screen; shouldShowAds asks it with the fixed key
     * "none".
     */
    private static AdGate sAppFeatureGate = new AdGate () ;

    /**
     * -1 means not yet known; onCreate fills it from AppTheme.getThemeId, and share text uses it
     * to look up the app name when no track text is available.
     */
    int appId = -1;
    /**
     * The sound type and track index survive the asynchronous permission dialogs here. -1 in
     * either field means nothing is pending, and every success, denial or cancel path resets both
     * to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set by applyColors when a primary color other than -1 is supplied, and painted onto the
     * music controls bar.
     */
    private int backgroundColor;

    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle. It is kept in the instance state and compared with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Created on first use by showToast and reused, so a new shuffle or repeat message replaces
     * the text of the previous toast rather than stacking a new one.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors during onCreate; activeColor tints the
     * transport controls and inactiveColor tints the shuffle and repeat indicators when they are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set when bindService is
     * called and cleared only in onStop, so onStart never binds twice and onStop unbinds even if
     * the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches read both when building the context menu and when handling a selection, so
     * turning one off both hides the item and ignores a stale selection.
     */
    private boolean ringtoneEnabled     = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled    = true;

    /**
     * Flipped by the blink timer on each tick to alternate the current-time label between visible
     * and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Each receiver is created and registered in onStart only when the field is null, and
     * unregistered and nulled in onStop, which prevents double registration across start/stop
     * cycles.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity on the main thread, so runnables posted from track info callbacks
     * run on the UI thread where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which index and state changes made by
     * the service are visible here directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistRequest;
    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, and -1 means none.
     * Whichever of onServiceConnected or updateAdapter first has both a playlist and a service
     * consumes the request and resets both fields.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * Bound in onStart and in playTrack. On connect it stores the service, refreshes the controls,
     * reconciles playlists and then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is reached through serviceRef.get(), and the result is checked for null
            // before any playlist work below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are synced, so the controls reflect whatever list the
            // service already holds; the later playTrack calls refresh again if playback starts.
            refreshPlaybackUi();

            // A paused service playing this list should show a steady time label, so any running
            // blink is stopped.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            // Sync playlists so the service uses the one we have.
            if (playlist != null && audioService != null)
            {
                // An empty service receives this screen's list with start position 0 and auto-play
                // off, so nothing starts until the user or the auto-play step below asks for it.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist))
                {
                    // Same tracks in both lists: this screen adopts the service's instance and
                    // repoints the adapter at it, so rows reflect the service's current index
                    // without copying state.
                    playlist = svcPlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }
                // An auto-play request starts the track only when the service is stopped, or
                // paused on a different list. For example, with autoPlayTrack 3 and the service
                // paused on this same list, nothing restarts, and the request is still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending request with no specific track starts from index 0 under no
                    // conditions beyond having both playlist and service.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons use the effective modes, which come from saved preferences first, so they may
            // differ from the modes stored on the service's list.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still refers to the last service object.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * On connect it calls switchCache with the shared file name, then passes this screen's own
     * file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460589_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // Dropping the load request on disconnect means nothing waits on a cache service that
            // has gone.
            playlistRequest = null;
        }
    };

    /**
     * Each tick sets the current-time label to the state recorded in blinkOn and then inverts
     * blinkOn, so consecutive ticks show and hide it; resetBlink stops the timer and leaves the
     * label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private SeekBar seekBar;
    /**
     * Polls the service once a second while it plays. The seek bar and time label are updated on
     * each run, and the runnable re-posts itself on the seek bar only while isPlaying is true, so
     * polling ends by itself when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            // Check UI exists before using.
            if (seekBar == null)
                return;

            // Despite its name, this holds the current playback position; -1 means the service has
            // no position.
            int duration = audioService.getCurrentPosition();
            if (duration != -1)
            {
                seekBar.setProgress(duration);
                String text = TimeFormatter.format(duration);
                setCurrentTime(text);
            }
            else
            {
                // A -1 position is passed to the seek bar as it stands, and the label shows
                // "0:00".
                seekBar.setProgress(duration);
                setCurrentTime("0:00");
            }

            // No more updates needed when playback stops.
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reads the class list from the activity_000_classes string array resource.
     */
    @Override
    public String[] getActivityClasses()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio460589_activity_title);
    }

    /**
     * Ads follow the static gate's answer for the key "none".
     */
    @Override
    protected boolean shouldShowAds()
    {
        return sAppFeatureGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the base ads and then the banner in the content ad layout.
     */
    @Override
    public void reloadAds()
    {
        super.reloadAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. Granted: it sets the sound at once and
     * clears the pending fields. Not granted: it shows an explanation dialog or requests directly,
     * using the sound type (group 1 to 3) as request code so onRequestPermissionsResult can map
     * the answer back.
     */
    private void setAsSound(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.file_save_permission_request);
                // OK and Cancel share one click listener, so the switch on which tells them apart.
                // A back-button dismissal goes to the cancel listener instead, and both non-OK
                // paths clear the pending fields.
                showPermissionRequest(msg,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is the pending sound type, which equals the
                                    // soundType argument here because it was stored just above.
                                    ActivityCompat.requestPermissions(Audio460589.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingSoundType);
                                    break;
                                }

                                default:
                                {
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

                // NOTE:  The above method is asynchronous.  On completion is called either
                // onCancel or onClick.  onCancel is called if the dialog box is dismissed
                // and onClick is called if the Cancel or OK button is pressed.
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        }
        else
        {
            // We already have the required permissions.

            switch (soundType)
            {
                // Menu groups map onto RingtoneManager types: group 1 to TYPE_RINGTONE, group 2 to
                // TYPE_NOTIFICATION and group 3 to TYPE_ALARM.
                case MENU_GROUP_RINGTONE:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset.
            pendingSoundType = -1;
            // The sound was set synchronously, so nothing is left pending.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant write access to system settings through the settings screen. The type
     * and track are stored first so that onActivityResult with request code 50 can resume via
     * setAsSound, which then runs the storage permission check.
     */
    private void requestSettingsPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Present a dialog asking the user to grant this permission
        // for the app via system settings.

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionRequest(msg,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app's own
                            // package rather than the general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                            // Request code 50 is matched in onActivityResult to resume the pending
                            // sound.
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The result code is not consulted: canWriteSettings re-checks the actual permission, because
     * the settings screen reports no grant status. Granted with a valid pending pair resumes
     * setAsSound, denied clears the pair, and the call always reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Permissions has been granted....

                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    setAsSound(pendingSoundType, pendingTrackIndex);
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setAsSound and name the sound type; any other code belongs to
     * the base class. Example: code 3 with grantResults [GRANTED] sets the pending track as the
     * alarm sound. An empty array from a cancelled request does nothing, and the pending pair is
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case MENU_GROUP_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons handle a null view by returning. Play, pause and stop act only when a
     * service is bound; prev and next fall back to moving the local selection; shuffle and repeat
     * cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Make sure service has the correct playlist
            if (audioService != null)
            {
                // Pressing play always hands this screen's list to the service first, so the
                // service plays what is displayed; the track index is the list's current index, or
                // 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                startService(intent);
                eventName();
                getString(R.string.Audio460589_activity_title);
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
            // While the service is playing this list, it moves tracks itself. Otherwise only the
            // local current index moves, and the adapter is redrawn so the highlighted row
            // follows.
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Move to previous track while NOT playing.
                playlist.previous();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Advance to next track NOT playing.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle Shuffle Mode/State
            ShuffleMode mode = getEffectiveShuffleMode();
            // Shuffle toggles between its two modes; anything other than SEQUENTIAL counts as on
            // and is switched off.
            if (mode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle Repeat Mode/State
            RepeatMode mode = getEffectiveRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * progressStarted means the refresh progress should show as soon as the refresh menu item
     * exists; needRefreshAction decides whether onCreateOptionsMenu keeps that item at all. Both
     * are kept in the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    private boolean needRefreshAction;

    /**
     * With the menu item present, the action view is expanded now and nothing is left pending.
     * Without it, progressStarted is set so onCreateOptionsMenu calls this again once the item
     * exists.
     */
    private void toggleRefreshProgress()
    {
        boolean autoStart = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            autoStart = false;
        }

        // Can be called when activity needs refresh but UI not refreshed.
        // So make sure we start the progress when the action is ready.
        progressStarted = autoStart;
    }

    /**
     * Collapses the refresh action if present and clears any pending start, so a later menu build
     * won't show progress.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressStarted = false;
    }

    /**
     * True only when a service is bound and it holds a list that isSamePlaylist judges equal to
     * this screen's; most controls and broadcasts are gated on this.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. An inactive
     * list resets every control to a no-track state. A prepared service sets the bar's range,
     * position, times and title and starts one-second polling while playing. The seek listener is
     * reinstalled on each call.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlaylistActive())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
                a.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);

            // The title is replaced only when no title view is cached yet, nothing was shown, or
            // the placeholder is showing; playTrack clears trackTitleView to force this after a
            // track change.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getCurrentPosition();
            String currentPosition;
            if (position != -1)
            {
                seekBar.setProgress(position);
                currentPosition = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                currentPosition = "0:00";
            }
            setCurrentTime(currentPosition);

            String totalDuration;
            // Duration is read again for the label; -1 from the service displays as "0:00".
            duration = audioService.getDuration();
            if (duration != -1)
                totalDuration = TimeFormatter.format(duration);
            else
                totalDuration = "0:00";

            setTotalTime(totalDuration);

            // Update progress only while actually playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service plays this list. The time label follows
        // the thumb even when no seek is made.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlaylistActive())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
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

        // Button visibility comes last so it reflects the service state after the updates above.
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * The playlist object is handed to the manager through a static setter before the service
     * starts, since the intent carries only the file name; the manager reports back with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.action.SAVE",
                null, this, Audio460589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460589_playlist.json");

        // Store for the service to save.
        Audio460589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * maxAge is passed through as MAX_AGE_MILLISECS; onCreate passes 0 or one day (86400000 ms)
     * and onRestart one day. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.action.LOAD",
                null, this, Audio460589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460589_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Each menu item stores the action in its group id and the track position in its item id,
     * which onContextItemSelected reads back. An invalid position builds no menu. The ringtone
     * entry also requires a phone radio, as hasMobileNetwork reports.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasMobileNetwork())
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareContextEnabled)
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which itself checks
     * the adapter has that item.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        eventName();
        getString(R.string.Audio460589_activity_title);
    }

    /**
     * Reads the track position from the item id and dispatches on the group id. It returns true
     * for every group except an unknown one, which returns super's answer and skips the trailing
     * startService.
     */
    private boolean onTrackContextMenu(MenuItem item)
    {
        int position = item.getItemId();

        boolean handled = false;
        int groupId = item.getGroupId();

        Intent intent = null;
        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem trackInfo = playlist.getItem(position);
                    if (trackInfo != null)
                    {
                        handled = true;
                        // The item is stored before showDialog because onPrepareDialog reads
                        // gettingTrackInfo to start the fetch.
                        gettingTrackInfo = trackInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    handled = true;
                    // Sound setting needs write-settings access first; once that is present,
                    // setAsSound performs the storage permission check.
                    if (this.canWriteSettings())
                        setAsSound(MENU_GROUP_NOTIFICATION, position);
                    else
                        requestSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                }
                break;
            }

            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    handled = true;
                    if (this.canWriteSettings())
                        setAsSound(MENU_GROUP_RINGTONE, position);
                    else
                        requestSettingsPermission(MENU_GROUP_RINGTONE, position);
                }
                break;
            }

            case MENU_GROUP_ALARM:
            {
                if (alarmEnabled)
                {
                    handled = true;
                    if (this.canWriteSettings())
                        setAsSound(MENU_GROUP_ALARM, position);
                    else
                        requestSettingsPermission(MENU_GROUP_ALARM, position);
                }
                break;
            }

            // Share builds text from the selected item and starts an ACTION_SEND chooser; a null
            // item or missing playlist shows an error toast and starts nothing.
            case MENU_GROUP_SHARE:
            {
                if (shareContextEnabled)
                {
                    handled = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTheme.getAppName(this, appId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            default:
            {
                // Branches that only prepare a service intent leave it here, and it is started
                // after the switch when the action was handled.
                Intent svcIntent = null;
                // It doesn't make sense to act on non playable items.
                switch (groupId)
                {
                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_PLAY_FROM_BEGINNING:
                    {
                        handled = true;
                        playTrack(position);

                        eventName();
                        getString(R.string.Audio460589_activity_title);

                        break;
                    }

                    case MENU_GROUP_PAUSE:
                    {
                        // Pause and stop apply only to the track that is current in the list the
                        // service is playing; for any other row the selection is ignored.
                        boolean isCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable = isCurrentList && playlist.isCurrentIndex(position);
                        if (isPlayable)
                        {
                            handled = true;

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        break;
                    }

                    case MENU_GROUP_STOP:
                    {
                        boolean isCurrentList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable = isCurrentList && playlist.isCurrentIndex(position);
                        if (isPlayable)
                        {
                            handled = true;

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        break;
                    }

                    // Reset rewinds the current track to 0 when it is playing from this list. In
                    // every case with a bound cache service, the item's stored size is cleared and
                    // the rows are redrawn.
                    case MENU_GROUP_RESET:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean listsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isPlayable = listsMatch && playlist.isCurrentIndex(position);

                            if (isPlayable)
                            {
                                handled = true;

                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                handled = true;
                            }

                            if (handled)
                            {
                                // Force UI update
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null)
                                    a.notifyDataSetChanged();
                            }
                        }
                        break;
                    }

                    // Downloads are limited to downloadable items that are not live streams.
                    // Without a bound cache service, an intent to the cache service is queued for
                    // starting below; with one, the call goes straight to it.
                    case MENU_GROUP_DOWNLOAD:
                    {
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                            {
                                handled = true;

                                if (audioCacheService == null)
                                {
                                    svcIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                    svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                }
                                else
                                    audioCacheService.queueDownload(item1.uri);
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_DELETE:
                    {
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null)
                            {
                                handled = true;

                                if (audioCacheService == null)
                                {
                                    svcIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                }
                                else
                                    audioCacheService.deleteCache(item1.uri);
                            }
                        }
                        break;
                    }

                    // Cancelling needs the bound cache service, since no intent fallback exists
                    // for this action.
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                    {
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null)
                            {
                                audioCacheService.cancelDownload(item1.uri);
                                handled = true;
                            }
                        }
                        break;
                    }

                    // Builds a PLAY intent for this track and playlist, plus a nested
                    // PendingIntent that reloads the saved playlist file. Both go to the cache
                    // service's download call with autoplay set, directly when bound or by intent
                    // otherwise.
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    {
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                            {
                                handled = true;

                                // PendingIntent.getService with flags 0 returns any existing
                                // PendingIntent that matches the intent and request code, keeping
                                // its old extras; a new IdGenerator value as request code keeps
                                // each track's play request separate.
                                int randomId = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String itemName = item1.title;
                                Intent playSvcIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                                            null, this, AudioService.class);
                                playSvcIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                                playSvcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    playSvcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                playSvcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460589_PlaylistManager.getPrefix());
                                if (itemName != null && !itemName.isEmpty())
                                    playSvcIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", itemName);

                                Intent loadIntent =
                                    Audio460589_PlaylistManager.createLoadIntent(this, "Audio460589_playlist.json");

                                PendingIntent loadedIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                                playSvcIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadedIntent);

                                PendingIntent pIntent = PendingIntent.getService(this, randomId, playSvcIntent, 0);
                                if (pIntent != null)
                                {
                                    if (audioCacheService != null)
                                        audioCacheService.download(item1.uri, false, true, pIntent);
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pIntent);
                                        startService(downloadIntent);
                                    }

                                    eventName();
                                    getString(R.string.Audio460589_activity_title);
                                }
                                else
                                {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }

                if (handled && svcIntent != null)
                    startService(svcIntent);
            }
        }

        return true;
    }

    /**
     * Sets the mode on both lists. The UI list is shuffled when SHUFFLE is chosen; the service's
     * list is shuffled only if its order differs from the UI list. If both fields hold the same
     * instance, the first shuffle already gives them the same order, so it isn't shuffled twice.
     * The mode name is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Always update service playlist if available.
        // Even if out of sync with UI playlist.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // Only shuffle if there is no UI playlist or it doesn't
                // have the same tracks as the service playlist.
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = !svcPlaylist.hasSameOrder(playlist);

                if (shuffle)
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getActivityPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getEffectiveShuffleMode called right after sees
                // the new value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * SEQUENTIAL sets the shuffle drawable and falls through to pick inactiveColor. SHUFFLE keeps
     * the current drawable with activeColor. Any other mode returns early with the drawable and
     * inactive tint already applied.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton imgRepeat = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgRepeat == null)
            return;

        int color;
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                // FALL THROUGH

            case SHUFFLE:
                color = shuffleMode == ShuffleMode.SEQUENTIAL ? inactiveColor : activeColor;
                break;

            default:
            {
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The repeat mode goes to the service and the UI list independently, so whichever exists is
     * updated; the mode name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getActivityPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() != 0)
            showToast(msg);
    }

    /**
     * Each mode picks a drawable and a color: ONE_TRACK uses the repeat-one icon with activeColor,
     * ALL_TRACKS the repeat icon with activeColor, and OFF the repeat icon with inactiveColor. The
     * single call at the end applies that color with SRC_IN.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgRepeat == null)
            return;

        int color;
        switch (repeatMode)
        {
            case ONE_TRACK:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // If repeating set to PrimaryAccent color.
                imgRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            case OFF:
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            default:
            {
                imgRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        imgRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Null or empty messages are ignored, so callers such as the menu paths can pass null to set a
     * mode silently.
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
     * Always yields "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist shell named after this screen's asset folder with the effective modes and
     * stores it in the manager. The four track resource arrays are passed by id, with
     * save-after-expanding set. The manager reports PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio460589_PlaylistManager.class);

        Playlist.PlaylistExpander xpander = new Playlist.PlaylistExpander(this);
        xpander.name = "Audio460589/playlist_33";
        xpander.source = Playlist.PlaylistSource.AUTOMATIC;
        xpander.shuffleMode = getEffectiveShuffleMode();
        xpander.repeatMode = getEffectiveRepeatMode();
        xpander.ownerClassName = this.getClass().getName();

        Playlist currentPlaylist = xpander.build();

        // Cache reference until finished expanding.
        // Store for use when service completes.
        Audio460589_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        int resId = R.array.Audio460589_track_files;
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", resId);

        resId = R.array.Audio460589_track_titles;
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", resId);

        resId = R.array.Audio460589_track_descriptions;
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);

        resId = R.array.Audio460589_track_types;
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460589_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show refresh progress bar when expanding.
        toggleRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only repointed, so a reloaded playlist keeps the
     * same adapter. The saved scroll position is restored, and then a pending auto-play runs by
     * the same rule as onServiceConnected.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        Context context = this;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(context, this, this, playlist,
                R.layout.audio_list_row_audio460589));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Cache service playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(svcPlaylist);
                // Starting is allowed when stopped, or when paused on a different list. Example:
                // paused on this same list gives playlistsMatch true and startPlaying false, so
                // the paused track is left alone.
                boolean startPlaying = audioService.isStopped();
                if (!startPlaying && audioService.isPaused())
                {
                    // Paused with a different playlist in the service.
                    startPlaying = !playlistsMatch;
                }

                if (startPlaying)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // Cache service playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSamePlaylist(svcPlaylist);
                boolean startPlaying = audioService.isStopped();
                if (!startPlaying && audioService.isPaused())
                {
                    // Paused with a different playlist in the service.
                    startPlaying = !playlistsMatch;
                }

                if (startPlaying)
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Refuses with a toast when external storage isn't mounted, when the item is a live stream, or
     * when a ringtone is requested on a device without a phone radio. Otherwise it sends the item,
     * the playlist's folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setSoundFromItem(int position, int soundType)
    {
        if (!isStorageMounted())
        {
            String soundTypeName = getSoundTypeName(soundType);
            String msg  = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String soundTypeName = getSoundTypeName(soundType);
                    String msg  = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasMobileNetwork() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for anything else; callers pass only those types.
     */
    private String getSoundTypeName(int soundType)
    {
        int typeResId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeResId);
    }

    /**
     * The list's current index is set first, even when nothing can be played, so the highlight
     * follows the tap. A missing adapter item ends the call. With a service, the list is pushed
     * and the play action started. If the service isn't bound yet, it also binds, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int index)
    {
        // Always update controlled playlist.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (track == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi replace the title
            // with the new track's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Shuffle and repeat preferences live in this named file, separate from the per-activity file
     * that restoreListPosition uses.
     */
    private SharedPreferences getActivityPrefs()
    {
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode falls back to OFF whenever the preferences object exists, so the
     * playlist and service fallbacks apply only when getActivityPrefs returns null. Example:
     * nothing saved gives OFF even if the playlist holds ALL_TRACKS.
     */
    private RepeatMode getEffectiveRepeatMode()
    {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat mode: saved preference (default SEQUENTIAL), then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private ShuffleMode getEffectiveShuffleMode()
    {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadSavedRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences preferences = getActivityPrefs();
        if (preferences != null)
        {
            String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences preferences = getActivityPrefs();
        if (preferences != null)
        {
            String modeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(offset);
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0. When there is a playlist,
     * its player state and current index are saved alongside in the same commit.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (offset == RecyclerView.NO_POSITION)
            offset = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", offset);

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
     * Before Android M no runtime grant exists for writing system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is assumed to have a radio; otherwise PHONE_TYPE_NONE
     * means no radio.
     */
    private boolean hasMobileNetwork()
    {
        boolean result = true;

        TelephonyManager pm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (pm != null)
        {
            int phoneType = pm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Play and pause swap visibility: pause shows only when playback is reported and the service
     * holds this list, otherwise play shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 derives the active color from the toolbar theme's text color; without a toolbar theme,
     * activeColor keeps its earlier value. inactiveColor is the theme's secondary variant of
     * activeColor, or equals activeColor when no theme id resolves. The transport controls and
     * time labels are then tinted.
     */
    private void applyThemeColors(int themePrimary)
    {
        // -1 means: derive the colors from the toolbar theme.
        if (themePrimary == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themePrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = themePrimary;
            }
        }
        else
            activeColor = themePrimary;

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context themeColor = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryColor(themeColor, activeColor);
        }

        ImageView img;

        img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView txt;

        txt = (TextView)findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(activeColor);

        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(activeColor);

        img = (ImageView)findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(activeColor);
    }

    /**
     * A primary color of -1 leaves the background unchanged; the text color always passes to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void applyColors(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
            backgroundColor = primaryColor;

            LinearLayout rl = (LinearLayout)findViewById(R.id.music_controls);
            if (rl != null)
                rl.setBackgroundColor(backgroundColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores saved dialog and refresh
     * state. It then obtains a playlist: if the manager is already loading, it waits for its
     * broadcast; an expandable list is loaded through the manager; otherwise the list is built
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460589_activity_title);

        boolean showingTrackInfo = false;
        boolean savedInstance = savedInstanceState != null;

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // Prevent the ViewStub from trying to assign the same id to the inflated view.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            View rl = viewStub.inflate();
            if (rl == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppTheme.getThemeId(this);

        if (savedInstance)
        {
            // A fetch that was in progress at save time counts as showing track info; below, that
            // forces a load maxAge of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            this.showingTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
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
                setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // Auto-play is read only on a fresh launch, so a recreated activity doesn't replay the
        // requested track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Don't start loading the playlist again while the manager is still loading it.
        boolean isLoading = Audio460589_PlaylistManager.isLoading(this);
        // A load already running in the manager is not restarted; its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will deliver the list. Only a fresh launch recomputes
        // whether the list is expandable, and a running expansion shows the refresh progress.
        if (isLoading)
        {
            if (!savedInstance)
            {
                int resId = R.array.Audio460589_track_types;
                playlistExpandable = Playlist.isExpandable(this, resId, R.array.Audio460589_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isExpanding = Audio460589_PlaylistManager.isExpanding(this);
            if (isExpanding)
                toggleRefreshProgress();
        }
        else
        {
            // maxAge is one day in milliseconds unless track info is showing, whether restored or
            // pending, in which case 0 is passed.
            long maxAge = 0;
            if (!this.showingTrackInfo && !showingTrackInfo)
                maxAge = 86400000L;

            int resId = R.array.Audio460589_track_types;
            playlistExpandable = Playlist.isExpandable(this, resId, R.array.Audio460589_track_files);
            // Only needed so we can refresh it using an action.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the effective modes, so the adapter can be filled immediately.
                Playlist.PlaylistExpander xpander = new Playlist.PlaylistExpander(this);
                xpander.name = "Audio460589/playlist_33";
                xpander = xpander.addTracks(this,
                    R.array.Audio460589_track_files,
                    R.array.Audio460589_track_titles,
                    R.array.Audio460589_track_descriptions,
                    R.array.Audio460589_track_types);
                xpander.source = Playlist.PlaylistSource.AUTOMATIC;
                xpander.shuffleMode = getEffectiveShuffleMode();
                xpander.repeatMode = getEffectiveRepeatMode();
                xpander.ownerClassName = this.getClass().getName();
                playlist = xpander.build();

                updateAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wMgr.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The share item is pinned to the action bar when enabled, or removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a progress start deferred by
     * toggleRefreshProgress is applied here now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted)
                toggleRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Menu actions either act directly or prepare a service intent that is started after the
     * switch. Unhandled ids, and selections that leave handled false, fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent svcIntent = null;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                handled = true;
                break;

            case R.id.share:
            {
                String text = "";
                // Share text prefers the service: listening_to with its now-playing title (unless
                // it is the no-track placeholder), plus the URI for remote items. Otherwise the
                // playlist's current item is used, and the app name is the last resort.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, appId));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The scroll position is saved before expanding so that updateAdapter, run when the
            // expansion broadcast arrives, restores the same rows.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                handled = true;

                eventName();
                getString(R.string.Audio460589_activity_title);
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (handled && svcIntent != null)
            startService(svcIntent);

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 carries no track position, so such items go to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        return onTrackContextMenu(item);
    }

    /**
     * OK and Cancel both report to clickListener, with which set to the pressed button; only a
     * dismissal without a button reaches cancelListener.
     */
    private void showPermissionRequest(String message,
        final DialogInterface.OnClickListener clickListener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Cancelled and cleared in onStop so it doesn't keep running past the stopped screen.
     */
    private Audio460589.CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;
    boolean showingTrackInfo;

    /**
     * Reconciles cache records for each playlist item with the files on disk and with the
     * service's playback state, on a background thread. activity must be set before execute.
     * doInBackground returns a Boolean saying whether any record changed, and onPostExecute then
     * redraws the rows. The loops stop early when the task is cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object>
    {
        Audio460589 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;

            // Without both a playlist and a bound cache service there is nothing to compare, so
            // false is returned.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }

                return dataChanged;
            }

            // cacheEnabled takes part in each file check, so with caching disabled every
            // downloaded record is treated as missing its file.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean manageQueue  = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When this list isn't the service's, an empty item stands in as the current item
                // for the comparisons in the loop.
                AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                String uri;
                int size = activity.playlist.size();

                boolean isCurrentItem;
                for (int pos = 0; pos < size && !isCancelled(); pos++)
                {
                    String path;
                    AudioItem pItem = activity.playlist.getItem(pos);
                    CacheItem item;

                    CacheItem.CacheState setToState;

                    if (pItem != null)
                    {
                        uri = pItem.uri;
                        isCurrentItem = pItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(uri))
                        {
                            item = activity.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is missing is demoted.
                            // Example: a record with fileName set but no file at
                            // getItemPath(fileName) gets setItemDownloaded(uri, false), and the
                            // rows are refreshed.
                            if (item.downloaded)
                            {
                                path = item.fileName;
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                    path != null && path.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(path)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the downloaded flag is resolved by
                                // the file: present sets the flag, absent resets the state to
                                // NONE. Either way the rows change.
                                path = item.fileName;
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                    path != null && path.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(path)).exists();
                                if (!fileExists)
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                else
                                    activity.audioCacheService.setItemDownloaded(uri, true);

                                dataChanged = true;
                            }

                            // Re-queue queued downloads when the queue is managed.
                            setToState = item.state;
                            // Queued items are re-queued only while auto-download is enabled, and
                            // only downloadable non-live items.
                            if (manageQueue && setToState == CacheItem.CacheState.QUEUED)
                            {
                                if (pItem.isDownloadable() && !pItem.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(pItem.uri);
                            }
                            else if (setToState == CacheItem.CacheState.PLAYING ||
                                setToState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark left on any item other than the
                                // service's current one in this list is changed to STOPPED.
                                if (!isPlaylistActive || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The current item then takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused. In any other state its record
                        // is left as is.
                        if (isPlaylistActive && isCurrentItem)
                        {
                            boolean isPlaying = activity.audioService.isPlaying();
                            if (isPlaying)
                            {
                                setToState = activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                activity.audioCacheService.setItemStatus(uri, setToState);
                                dataChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                setToState = CacheItem.CacheState.PAUSED;

                                activity.audioCacheService.setItemStatus(uri, setToState);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without the audio service, only the file checks run; playback marks are left
                // untouched.
                String uri;
                int size = activity.playlist.size();
                for (int pos = 0; pos < size && !isCancelled(); pos++)
                {
                    String path;
                    AudioItem pItem = activity.playlist.getItem(pos);
                    CacheItem item;
                    if (pItem != null)
                    {
                        uri = pItem.uri;
                        if (activity.audioCacheService.hasCacheItem(uri))
                        {
                            item = activity.audioCacheService.getCacheItem(uri);
                            if (item.downloaded)
                            {
                                path = item.fileName;
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                    path != null && path.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(path)).exists();
                                // A downloaded record whose file exists needs no change.
                                if (fileExists)
                                    continue;

                                activity.audioCacheService.setItemDownloaded(uri, false);
                                dataChanged = true;
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                path = item.fileName;
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                    path != null && path.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(path)).exists();
                                if (!fileExists)
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                else
                                    activity.audioCacheService.setItemDownloaded(uri, true);

                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Result is the Boolean from doInBackground; a cancelled task updates nothing.
            boolean dataChanged = (Boolean)result;

            if (isCancelled())
                return;

            if (dataChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the audio service and the cache service together when neither a binding nor a bound
     * connection exists, registers the three receivers once, and refreshes the controls from
     * whatever service is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, and onStop unbinds both connections
            // under one check, so the two bindings always come and go together.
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It cancels the cache
     * sync, unbinds both services when a binding was made, unregisters all receivers and clears
     * cached views so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio460589_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // seekBar is cleared so that progressRunnable and broadcasts after stop return early, and
        // refreshPlaybackUi looks the view up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * For an expandable list, the manager's last status decides the refresh: EXPANDED triggers a
     * new expansion, and SAVED reloads the saved file with a one-day maxAge.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio460589_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set when the framework asks for a retained instance and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track info dialog fields and the refresh flags. The dialog's scroll offset is read
     * from the live scroll view while the dialog is showing, so the restored dialog reopens at the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",         trackInfoTitle);
        outState.putString("TrackInfoAlbum",         trackInfoAlbum);
        outState.putString("TrackInfoArtist",        trackInfoArtist);
        outState.putString("TrackInfoYear",          trackInfoYear);
        outState.putString("TrackInfoShoutcast",     trackInfoShoutcast);
        outState.putString("TrackInfoDescription",   trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction",     needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The fetch in progress, if any; the progress dialog's cancel listener cancels it, and
     * onTrackInfoReady clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Fields rendered by onPrepareDialog for DIALOG_TRACK_INFO; an empty or null field hides its
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a fetch was pending.
     */
    AudioItem gettingTrackInfo;

    /**
     * Restored from and saved to the instance state, and compared by hasNewError; volatile because
     * track info work may touch it off the UI thread.
     */
    volatile String lastErrorHtml;

    /**
     * True only for a non-null string that differs from lastErrorHtml. Example: with lastErrorHtml
     * null, any non-null uri returns true.
     */
    private boolean hasNewError(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Task state is cleared at once, and the rest is posted to the handler so dialogs change on
     * the UI thread. It removes the progress dialog, builds the title and stream stats from the
     * metadata, blanks artist, album and year so those sections hide, and shows the info dialog.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackMetadata trackInfo)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title;
                    String text = "";
                    String newline = System.getProperty("line.separator");

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackMetadata.empty() is compared by identity, so only that sentinel object
                    // counts as no metadata.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        title = trackInfo.getSongTitle();
                        // A non-empty song title is placed under the item title after a blank
                        // line, e.g. "Item" + newline + newline + "Song".
                        if (title.length() > 0)
                            trackInfoTitle = item.title + newline + newline + title;
                        else
                            trackInfoTitle = item.title;

                        // Status 0 reads as offline; any other value reads as online.
                        text = getString(trackInfo.status == 0 ?
                            R.string.metadata_status_offline : R.string.metadata_status_online);

                        text += newline;
                        text += getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners);

                        text += newline;
                        text += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);

                        text += newline;
                        text += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

                        text += newline;
                        text += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    text = item.description;
                    trackInfoDescription = text;

                    // A new result starts the description at the top rather than at an old saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewError(item.uri);
                }
            });
        }
    }

    private View trackInfoView;

    /**
     * Dialogs are built once per id until removeDialog is called. The track info layout is
     * inflated separately and kept in trackInfoView so onPrepareDialog can fill it each time; OK
     * or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the InfoView so it can be manipulated before showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item, so no result dialog appears later.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it fills the title and shows or hides each heading,
     * separator and text according to whether the field has text. For the progress dialog it
     * starts the metadata fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    String text;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text = trackInfoTitle;
                        else
                            text = this.getString(R.string.track_has_no_title);

                        tv.setText(text);
                    }

                    View headingView;
                    View lineView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    text = trackInfoArtist;
                    if (text != null && text.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                    text = trackInfoAlbum;
                    if (text != null && text.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    text = trackInfoYear;
                    if (text != null && text.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    text = trackInfoShoutcast;
                    if (text != null && text.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    text = trackInfoDescription;
                    if (text != null && text.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(text);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Posted so the scroll happens after the dialog lays out
                                        // its content; an immediate scroll on an unmeasured view
                                        // would not move it.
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
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Chooses a task by item type: live streams use StreamInfoTask when hasNewError(uri)
            // holds, or skip straight to empty metadata; assets read a file descriptor with
            // AssetInfoTask; anything else uses RemoteInfoTask. Each task reports through
            // onTrackInfoReady.
            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem item = gettingTrackInfo;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (hasNewError(item.uri))
                        {
                            final AudioItem finalItem = item;
                            gettingTrackInfo = item;

                            TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackMetadata trackInfo)
                                {
                                    onTrackInfoReady(finalItem, trackInfo);
                                }
                            };

                            StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = infoTask;

                            infoTask.execute(item.uri);
                        }
                        else
                            onTrackInfoReady(item, TrackMetadata.empty());
                    }
                    else
                    {
                        final AudioItem finalItem = item;
                        gettingTrackInfo = item;

                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackMetadata trackInfo)
                            {
                                onTrackInfoReady(finalItem, trackInfo);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetTask;

                            try
                            {
                                // The asset path is folder/uri when the playlist has a non-empty
                                // folder. Example: folder "Audio460589/playlist_33" and uri
                                // "a.mp3" give "Audio460589/playlist_33/a.mp3"; without a playlist
                                // the screen's default folder is used.
                                String folder   = playlist != null ? playlist.folder : "Audio460589/playlist_33";
                                String filename = item.uri;

                                String fromPath = filename;
                                if (folder != null && !"".equals(folder))
                                    fromPath = folder + "/" + fromPath;

                                AssetManager assets = getAssets();

                                // openFd throws an IOException when the asset cannot be opened as
                                // a descriptor; the catch below clears the fetch state and posts
                                // an error toast naming the uri.
                                AssetFileDescriptor fd = assets.openFd(fromPath);
                                assetTask.execute(fd);
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null)
                                {
                                    final AudioItem finalItem1 = item;

                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            String text = getString(R.string.error_getting_track_info2, finalItem1.uri);
                                            Toast.makeText(Audio460589.this, text, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }

                    }
                }
                else
                {
                    // Dismiss the progress dialog if the track is somehow null.
                    if (handler != null)
                    {
                        // Posted so the dialog is removed after the current prepare call finishes.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective modes; any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = getEffectiveShuffleMode();
                int shuffleModeId;
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                    shuffleModeId = R.id.shuffle_mode_off;
                else
                    shuffleModeId = R.id.shuffle_mode_on;

                item = subMenu.findItem(shuffleModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                repeatMode = getEffectiveRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    default:
                }

                item = subMenu.findItem(repeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, then appends " uri" for remote items. A titled item is thus "Song (A, 1999)
     * http…" when remote. Without a title the URI alone is used. The result is always wrapped in
     * the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem!= null)
        {
            boolean hasTitle = audioItem.title != null && audioItem.title.length() > 0;
            if (hasTitle)
            {
                String artist = audioItem.artist;
                String album  = audioItem.album;
                String year   = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasDate)
                {
                    text =  audioItem.title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasDate)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasDate)
                            text += ", " + year;
                    }
                    else if (hasDate)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = audioItem.title;
                }

                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                text = audioItem.uri;
            }
        }

        // The text is wrapped even when empty, so a null item still yields the listening_to string
        // with an empty argument.
        String appName = text;
        text = getString(R.string.listening_to, appName);
        return text;
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * effective modes, sync it with the service and refresh the screen; LOADED also saves it, and
     * EXPANDED stops the refresh progress. NOT_LOADED falls back to expanding from resources, and
     * ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it describes the service's
                // relation to the old list.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                ShuffleMode currentShuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio460589_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean syncPlaylist = true;
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null)
                        {
                            Playlist.prepare();

                            // When playing, make sure the current playing item is current in the loaded playlist.
                            if (!svcPlaylist.matches(playlist))
                            {
                                // Only proceed if the loaded playlist is the one currently in the service.
                                if (svcPlaylist.isSamePlaylist(currentPlaylist))
                                {
                                    // When the service's index doesn't point at its current item,
                                    // the loaded list is searched for that item, first by item and
                                    // then by URI. Example: the service plays a track stored at
                                    // index 4 of the loaded list, so index 4 becomes current; with
                                    // no match, the index stays unchanged.
                                    int svcTrack = svcPlaylist.getCurrentIndex();
                                    if (svcTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcTrack), audioService.getCurrentItem()))
                                    {
                                        // Look the service's current item up in the loaded playlist,
                                        // by item first and then by uri.
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null)
                                        {
                                            svcTrack = currentPlaylist.indexOf(audioItem);
                                            if (svcTrack == -1)
                                                svcTrack = currentPlaylist.indexOfUri(audioItem.uri);
                                        }
                                        else
                                            svcTrack = -1;
                                    }

                                    if (currentPlaylist.isValidIndex(svcTrack))
                                        currentPlaylist.setCurrentIndex(svcTrack);
                                }
                                else
                                    syncPlaylist = false;
                            }
                            // The loaded list inherits the service's playback state so rows show
                            // what is actually playing.
                            if (syncPlaylist)
                                currentPlaylist.playerState = audioService.getState();
                        }

                        if (syncPlaylist)
                        {
                            // The service receives the loaded list unless it holds an unrelated
                            // list that differs from it.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    updateAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Save the playlist after it's reloaded.
                    savePlaylist();

                    // Restore the playlist state after loading it
                    if (isServicePlaylist)
                    {
                        // Pushed again when the service had no list or held the old version of
                        // this one before the load, so it ends up on the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so one is rebuilt from the track resources, which ends in
                // a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode currentRepeatMode = getEffectiveRepeatMode();
                ShuffleMode currentShuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio460589_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean syncPlaylist = true;
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null)
                        {
                            Playlist.prepare();

                            // When playing, make sure the current playing item is current in the loaded playlist.
                            if (!svcPlaylist.matches(playlist))
                            {
                                // Only proceed if the loaded playlist is the one currently in the service.
                                if (svcPlaylist.isSamePlaylist(currentPlaylist))
                                {
                                    int svcTrack = svcPlaylist.getCurrentIndex();
                                    if (svcTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcTrack), audioService.getCurrentItem()))
                                    {
                                        // Look the service's current item up in the loaded playlist,
                                        // by item first and then by uri.
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null)
                                        {
                                            svcTrack = currentPlaylist.indexOf(audioItem);
                                            if (svcTrack == -1)
                                                svcTrack = currentPlaylist.indexOfUri(audioItem.uri);
                                        }
                                        else
                                            svcTrack = -1;
                                    }

                                    if (currentPlaylist.isValidIndex(svcTrack))
                                        currentPlaylist.setCurrentIndex(svcTrack);
                                }
                                else
                                    syncPlaylist = false;
                            }
                            if (syncPlaylist)
                                currentPlaylist.playerState = audioService.getState();
                        }

                        if (syncPlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    updateAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Restore the playlist state after loading it
                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops after every expansion result, including when the manager returned
                // no playlist.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.Audio460589.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String intentExtra = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
                String status = intent.getStringExtra(intentExtra);
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise,
                // and a missing extra is ignored.
                PlaylistStatus ps = status != null ? PlaylistStatus.valueOf(status) : null;
                if (ps != null)
                {
                    switch (ps)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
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

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Service broadcasts are ignored unless the service is playing this screen's list, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaylistActive() == false)
                return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                String intentExtra = "com.mivorio.dev717264.app887919.extra.STATE";
                String state = intent.getStringExtra(intentExtra);
                intentExtra = "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE";
                intent.getIntExtra(intentExtra, 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                AudioService.PlaybackState state1 = AudioService.PlaybackState.valueOf(state);
                switch (state1)
                {
                    // While preparing, the pause button shows at once and the position resets to
                    // the start of the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) // Check seekbar is present.
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    // On stop the seek bar is looked up again if needed, controls return to zero,
                    // and a real title is cleared; the no-track placeholder stays.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Only reset title when it used to have a real title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // refreshPlaybackUi reads the new duration and position and restarts
                    // one-second polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused keeps the play button and stops any blink, leaving the time label as
                    // it was.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.stop();

                        break;

                    default:
                }

                // Rows are redrawn for every state change so the playing row's indicator follows.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
                String intentExtra;
                int position;
                if (seekBar != null)
                {
                    // Position updates only move an existing seek bar; without one the broadcast
                    // has no effect.
                    intentExtra = "com.mivorio.dev717264.app887919.extra.SEEK_POSITION";
                    position = intent.getIntExtra(intentExtra, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;
                String intentExtra = "com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT";
                String value = intent.getStringExtra(intentExtra);
                // An empty text shows the no-track placeholder. While the service is stopped, a
                // real title already on screen makes the new text blank rather than replacing the
                // title.
                if (value != null && value.length() != 0)
                {
                    text = value;

                    // Ignore this broadcast while the service is stopped in favor of the title;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the track title; a missing message
                // leaves it unchanged.
                String intentExtra = "com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE";
                String value = intent.getStringExtra(intentExtra);
                if (value != null)
                    setTrackTitle(value);
            }
        }
    }

    /**
     * The label is looked up lazily and cached; nothing is shown if the layout has no such view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String txt)
    {
        statusText = txt;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(txt);
    }
}
