/*
 * Hosts a playlist screen that lists audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads. The playlist is either
 * built at once from resource arrays, or loaded, expanded and saved by
 * Audio460643_PlaylistManager, which replies with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes all of that; when the playback service connects, its playlist is matched with the
 * activity's and any pending auto-play runs. Shuffle and repeat modes are kept in shared
 * preferences and take precedence over the playlist's or the service's own values. Per-track
 * context-menu actions cover playback, caching, sharing, setting sounds after permission checks,
 * and a track-info dialog filled by background tasks.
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
 * The adapter built in setupList receives this activity as both its item-click and context-menu
 * listener, and the control buttons wired in onCreate send their clicks to onClick.
 */
public class Audio460643 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    private static boolean enabled = true;

    /**
     * Lowercases the fixed literal, so the result is always "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from AppTheme, and the share
     * actions use it to look up the app name when no track text is available.
     */
    int themeResId = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * in the instance state and compared with the no_track string to decide whether newer text may
     * replace it.
     */
    private String statusText;
    /**
     * Compared with a track URI by isNewBadHtml, and saved and restored under the "LastBad7Html"
     * key; while it is null, every non-null URI counts as new.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist; it stays null until onCreate builds one or a manager broadcast
     * delivers one, and onServiceConnected may replace it with the service's own instance when
     * both describe the same playlist.
     */
    private Playlist currentPlaylist;
    private PlaylistLoader cacheMonitor;
    /**
     * When true, track 0 starts once both a playlist and the playback service are available;
     * setupList and onServiceConnected clear it after acting on it.
     */
    private boolean playFirstPending;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
     * setupList or onServiceConnected first finds both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * Taken from the binder's serviceRef on connection; it can still be null, so every use is
     * guarded, and onDestroy drops it.
     */
    private AudioService playbackService;
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read through its serviceRef,
            // so any binder of another type would fail here with a ClassCastException.
            Audio460643.this.playbackService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio460643.this.serviceBound = true;

            // Refreshes the controls first so the seek bar and title match the service before the
            // playlists are compared below.
            updatePlaybackUi();

            // A service paused on this activity's playlist makes the current time blink at once,
            // the same as a Paused broadcast would.
            if ( playbackService != null && isPlayingPlaylist()
                    && playbackService.getState() == AudioService.PlaybackState.Paused ) {
                startBlink();
            }

            // Reconciles the two lists: a non-empty service list describing the same playlist is
            // adopted so both sides share one instance, an absent or empty service list is
            // replaced by ours, and a different non-empty list is left alone.
            if ( currentPlaylist != null && playbackService != null ) {
                Playlist serviceList = playbackService.getPlaylist();
                if ( serviceList != null && serviceList.size() != 0 ) {
                    if ( currentPlaylist.isSamePlaylist( serviceList ) ) {
                        currentPlaylist = serviceList;
                        // Each hand-over also resets the service's start position to 0 and turns
                        // its auto-play off, the same pattern playTrack and the other call sites
                        // follow.
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( serviceList );
                        }
                    }
                } else {
                    playbackService.setPlaylist( currentPlaylist );
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay( false );
                }

                // The requested track plays only when the service is stopped, or paused on a
                // different playlist, so a service already busy with this list is not restarted;
                // the request is consumed either way. Example: launched with AutoPlayTrack 3 while
                // the service is paused on this playlist, nothing plays and autoPlayTrack becomes
                // -1.
                if ( autoPlayTrack >= 0 ) {
                    if ( playbackService.isStopped() || (playbackService.isPaused()
                            && !currentPlaylist.isSamePlaylist(playbackService.getPlaylist())) ) {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if ( playFirstPending ) {
                    playTrack( 0 );
                    playFirstPending = false;
                }
            }

            // Runs after any playlist adoption, although saved preferences still decide which
            // modes the indicators show.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playbackService keeps its reference until onDestroy.
            Audio460643.this.serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Binding callbacks for the cache service, which is bound and unbound together with the
     * playback service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio460643.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio460643.this.cacheBound = true;

            // switchCache and mergeAndDelete are called with the shared cache file name and this
            // activity's own cache file name, and the sync task starts only after both calls
            // return.
            Audio460643.this.cacheService.switchCache( "audio_cache.dat" );
            Audio460643.this.cacheService.mergeAndDelete( "Audio460643_cache.dat" );
            // The task reads the activity's fields through its activity field, which is set before
            // execute; onStop cancels it and clears the reference.
            Audio460643.this.cacheSyncTask = new CacheSyncTask();
            Audio460643.this.cacheSyncTask.activity = Audio460643.this;
            Audio460643.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio460643.this.cacheBound = false;
            // cacheMonitor is only cleared here; the cacheService reference itself is kept.
            Audio460643.this.cacheMonitor = null;
        }
    };

    private CacheSyncTask cacheSyncTask;
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * The title color handed to applyColors, used as the background of the music controls bar.
     */
    private int controlsColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The refresh menu item, whose expanded action view serves as the busy indicator; it is null
     * before the menu exists and when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is shown; the dialog's OK and cancel handlers clear it, and
     * it is saved so a recreated activity can restore the dialog contents.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track-info fields below are filled by showTrackInfo, read by onPrepareDialog, and saved
     * and restored in the instance state so the dialog text survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onRestart reloads the list and whether onStop saves the file.
     */
    private boolean playlistExpandable;
    private boolean configChanging;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOADING_TRACK_INFO = 3;

    /**
     * A single toast is reused, so a new shuffle or repeat message replaces the text on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The sound type and track index waiting on a permission step, or -1 when nothing is waiting;
     * every deny, cancel and permission result resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Defaults only; applyThemeColor recomputes both from the toolbar theme, and the shuffle and
     * repeat indicators use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled controls the share item in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each blink tick shows or hides the current-time label according to this flag and then flips
     * it, so two ticks make one on-off cycle.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public final void run() {
            if ( timeCurrent != null ) {
                timeCurrent.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Polls the service position once a second; it reposts itself only while the service reports
     * playing, so the loop ends by itself when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if ( playbackService != null ) {
                if ( seekBar != null ) {
                    int progress = playbackService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00 instead of a formatted time.
                    if ( progress != -1 ) {
                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.format( progress ) );
                    } else {
                        seekBar.setProgress( progress );
                        setCurrentTime( "0:00" );
                    }
                    if ( playbackService.isPlaying() ) {
                        seekBar.postDelayed( progressRunnable, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the indicator later.
     */
    private void startProgress() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even when there is no menu item, so a deferred start cannot fire
     * after the work has finished.
     */
    private void stopProgress() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop clears the cached view; with no
     * seek bar in the layout nothing is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null ) {
            return;
        }
        // When the service is missing or playing another playlist, the controls return to their
        // idle state: seek bar disabled at 0, play button shown, both times at 0:00, no_track
        // title, blinking stopped and the list redrawn.
        if ( playbackService == null || !isPlayingPlaylist() ) {
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTime( "0:00" );
            setTotalTime( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled( true );

        // Duration and position are only read from a prepared player; an unprepared one just moves
        // the seek bar back to 0.
        if ( playbackService.isPrepared() ) {
            seekBar.setMax( playbackService.getDuration() );

            // The title is replaced only when no title view is cached, no status text exists, or
            // the status still shows no_track, so error or custom text stays; playTrack and onStop
            // clear trackTitle to force a refresh.
            if ( trackTitle == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                setTrackTitle( playbackService.getNowPlayingText() );
            }

            int progress = playbackService.getCurrentPosition();
            if ( progress != -1 ) {
                seekBar.setProgress( progress );
                setCurrentTime( TimeFormatter.format( progress ) );
            } else {
                seekBar.setProgress( 0 );
                setCurrentTime( "0:00" );
            }

            // A duration of -1 shows 0:00 in the total-time label.
            int totalTime = playbackService.getDuration();
            if ( totalTime != -1 ) {
                setTotalTime( TimeFormatter.format( totalTime ) );
            } else {
                setTotalTime( "0:00" );
            }

            // Starts the one-second polling loop while the player is running.
            if ( playbackService.isPlaying() ) {
                seekBar.postDelayed( progressRunnable, 1000L );
            }
        } else {
            seekBar.setProgress( 0 );
        }

        // A new listener is installed on every refresh; drags from the user seek only while this
        // activity's playlist is in the service, and otherwise just move the time label.
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ( ! fromUser || playbackService == null ) {
                    return;
                }
                if ( isPlayingPlaylist() ) {
                    playbackService.seekTo( progress );
                }
                Audio460643.this.setCurrentTime( TimeFormatter.format( progress ) );
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        } );

        // The play and pause buttons follow the service's playing flag, which
        // updatePlayPauseButtons combines with the playlist check.
        updatePlayPauseButtons( playbackService.isPlaying() );
    }

    /**
     * SHUFFLE keeps the current icon and uses the active color; SEQUENTIAL and any other mode
     * reset the shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffle == null ) {
            return;
        }
        int color;
        switch ( mode ) {
            case SEQUENTIAL:
                shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                color = inactiveColor;
                break;
        }
        shuffle.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color; OFF and any other mode show the plain icon in the inactive color, which the final
     * setColorFilter call applies.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeat == null ) {
            return;
        }
        int color;
        switch ( mode ) {
            case OFF:
                repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                repeat.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                color = activeColor;
                break;
            default:
                repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                color = inactiveColor;
                break;
        }
        repeat.setColorFilter( color, PorterDuff.Mode.SRC_IN );
    }

    /**
     * Reads both modes through currentShuffleMode and currentRepeatMode, so saved preferences
     * decide what the indicators show.
     */
    private void updateIndicators() {
        updateShuffleIndicator( currentShuffleMode() );
        updateRepeatIndicator( currentRepeatMode() );
    }

    /**
     * Pause is shown only when the player is running this activity's playlist. Example: playing
     * true while the service plays another list gives play visible and pause gone.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        // Both buttons are looked up lazily and cached, and each is skipped if the layout lacks
        // it.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( isPlayingPlaylist ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( isPlayingPlaylist ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's info should be fetched.
     */
    private boolean isNewBadHtml( String html ) {
        return html != null && ! html.equals( Audio460643.this.lastBadHtml );
    }

    /**
     * Returns false while the cache service is unbound or the path is null or empty; otherwise it
     * checks that the file at the service's getItemPath for that path exists.
     */
    private boolean isCachedFilePresent( String path ) {
        return cacheService != null && path != null && path.length() > 0
                && new File( cacheService.getItemPath( path ) ).exists();
    }

    /**
     * A missing TelephonyManager counts as capable; only a device reporting PHONE_TYPE_NONE is
     * excluded, which hides the ringtone option and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed external storage is rejected.
     */
    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( storageState );
    }

    /**
     * The second step of setting a sound: it stores the pending request, then either runs setSound
     * at once when WRITE_EXTERNAL_STORAGE is granted or asks for it, passing the sound type as the
     * request code. This works because the sound groups and request codes share values 1 to 3.
     * Example: an alarm request uses code 3, which onRequestPermissionsResult maps to TYPE_ALARM.
     */
    private void setSoundWithPermission( int soundType, int index ) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permission != PackageManager.PERMISSION_GRANTED ) {
            // When the platform says a rationale is due, the request is made only after the user
            // confirms the dialog.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which at this point
                                        // still equals the soundType passed in.
                                        ActivityCompat.requestPermissions(
                                                Audio460643.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode );
                                        break;
                                    // Cancel or any other button drops the pending request, so a
                                    // later permission result has nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType );
            }
        } else {
            switch ( soundType ) {
                // The media-sound group sets the phone ringtone, not a media sound.
                case USE_AS_MEDIA_SOUND:            setSound( index, RingtoneManager.TYPE_RINGTONE ); break;
                case USE_AS_NOTIFICATION_SOUND:     setSound( index, RingtoneManager.TYPE_NOTIFICATION ); break;
                case USE_AS_ALARM_SOUND:            setSound( index, RingtoneManager.TYPE_ALARM ); break;
            }

            // Cleared after a direct call because no permission callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 this always returns true, so the system-settings screen is only offered on
     * newer versions.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * The first step for sounds that need system-settings access: after confirmation it opens the
     * manage-write-settings screen for this package, and onActivityResult checks the grant and
     * continues with the saved type and index.
     */
    private void requestWriteSettings( int soundType, int index ) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package URI is built from a fixed package string rather than
                                // from the runtime package name.
                                intent.setData( Uri.parse( "package:com.mivorio.dev717264.app887919" ) );
                                startActivityForResult( intent, Audio460643.REQUEST_CODE_WRITE_SETTINGS );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // fall through
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value; back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog( String title, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener canceler ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
        builder.setMessage( title )
                .setPositiveButton(android.R.string.ok,  handler )
                .setNegativeButton(android.R.string.cancel,  handler )
                .setOnCancelListener( canceler );
        android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Null or empty messages are ignored; the single toast is created once with empty text and
     * then retexted.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and a phone-capable device for ringtones; each failure shows a long toast and
     * returns.
     */
    private void setSound( int index, int ringtoneType ) {
        if ( ! isStorageMounted() ) {
            String message = getString( R.string.unable_to_set_no_external_storage, soundTypeName( ringtoneType ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }

        if ( currentPlaylist == null ) {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        AudioItem item = null;
        if ( currentPlaylist.isValidIndex( index ) ) {
            item = currentPlaylist.getItem( index );
        }
        if ( item == null ) {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }

        if ( item.type.isLiveStream() ) {
            String message = getString( R.string.unable_to_set_live_stream, soundTypeName( ringtoneType ) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
            return;
        }

        if ( ! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }

        // Hands the item, the playlist folder and the ringtone type to SetRingtoneService; the
        // receiver registered in onStart listens for its RINGTONE_SET and ERROR actions.
        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder );
        intent.putExtra( "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
        startService( intent );
    }

    /**
     * Only the ringtone, notification and alarm types are named; any other value throws
     * IllegalArgumentException, and setSound only passes those three.
     */
    private String soundTypeName( int ringtoneType ) {
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
        }
        throw new IllegalArgumentException( "Invalid type: " + String.valueOf( ringtoneType ) );
    }

    /**
     * statusText is updated even when the title view is missing, so later no_track comparisons
     * still see the newest text.
     */
    private void setTrackTitle( String text ) {
        statusText = text;

        if ( trackTitle == null ) {
            trackTitle = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitle != null ) {
            trackTitle.setText( text );
        }
    }

    /**
     * The time labels are looked up once and cached; onStop does not clear timeCurrent, so
     * blinking can keep using it.
     */
    private void setCurrentTime( String text ) {
        if ( timeCurrent == null ) {
            timeCurrent = (TextView) findViewById( R.id.time_current );
        }
        if ( timeCurrent != null ) {
            timeCurrent.setText( text );
        }
    }

    private void setTotalTime( String text ) {
        if ( timeTotal == null ) {
            timeTotal = (TextView) findViewById( R.id.time_total );
        }
        if ( timeTotal != null ) {
            timeTotal.setText( text );
        }
    }

    /**
     * Sets the seek bar and current-time label back to 0 but leaves the total time as it was.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }

    private void startBlink() {
        if ( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping needs the label, and the label is made visible again so playback never resumes with
     * the time hidden mid-blink.
     */
    private void stopBlink() {
        if ( blinkTimer != null ) {
            if ( timeCurrent != null ) {
                blinkTimer.stop();
                timeCurrent.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Publishes a blank playlist built from the current name, modes and owner class as the
     * manager's shared playlist, then starts the manager with the EXPAND action, the resource
     * array ids and save-after-expanding set. The reply comes as PLAYLIST_EXPANDED or ERROR, and
     * both end the progress indicator started below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460643_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Audio460643/playlist_84";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460643_PlaylistManager.setSharedPlaylist( expander.build() );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460643_track_files );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460643_track_titles );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460643_track_descriptions );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460643_track_types );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460643_playlist.json" );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startProgress();
    }

    /**
     * Asks the manager to load the JSON file if it is no older than maxAgeMilliSecs; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist. Example: 1000 × 60 ×
     * 60 × 24 = 86,400,000 ms, one day.
     */
    private void loadPlaylist( long maxAgeMilliSecs ) {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.action.LOAD", null,
                this, Audio460643_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460643_playlist.json" );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
        startService( intent );
    }

    /**
     * The playlist is handed over through the manager's static shared slot before the SAVE action
     * starts, the same slot that load and expand results arrive in.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.action.SAVE", null,
                this, Audio460643_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460643_playlist.json" );
        Audio460643_PlaylistManager.setSharedPlaylist( currentPlaylist );
        startService( intent );
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist; it then restores
     * the scroll position and, when both playlist and service exist, runs a pending auto-play or
     * play-first request.
     */
    private void setupList() {
        if ( recyclerView == null ) {
            return;
        }

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter(
                    this, this, this, currentPlaylist, R.layout.audio_list_row_audio460643 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( currentPlaylist );
            }
        }
        restoreListPosition();

        if ( currentPlaylist != null && playbackService != null ) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, and the request is consumed even when nothing plays.
            if ( autoPlayTrack >= 0 ) {
                boolean sameList = currentPlaylist.isSamePlaylist( playbackService.getPlaylist() );
                if (   playbackService.isStopped()
                    || ( playbackService.isPaused() && ! sameList ) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else if ( playFirstPending ) {
                boolean sameList = currentPlaylist.isSamePlaylist( playbackService.getPlaylist() );
                if (   playbackService.isStopped()
                    || ( playbackService.isPaused() && ! sameList ) ) {
                    playTrack( 0 );
                }
            } else {
                // With nothing pending, returns without touching playFirstPending.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Moves the service onto a newly loaded playlist instance while keeping its place: the current
     * index and player state carry over when the service's list describes the same playlist. At
     * the call sites currentPlaylist is already the new list, so matches compares the service's
     * list with it.
     */
    private void syncServicePlaylist( Playlist playlist ) {
        if ( playbackService != null && playlist != null ) {
            Playlist current = playbackService.getPlaylist();
            if ( current != null ) {
                Playlist.prepare();
                if ( ! current.matches( currentPlaylist ) ) {
                    // A service busy with an unrelated playlist keeps it, and the new list is not
                    // handed over.
                    if ( ! current.isSamePlaylist( playlist ) ) {
                        return;
                    }
                    // The service list's own index is used when its item is the track the service
                    // is playing; otherwise the playing item is searched in the new list, first as
                    // the same item and then by URI. Example: service index 2 holds track A while
                    // B plays and B is at 5 in the new list, so index 5 is set.
                    int index = current.getCurrentIndex();
                    if ( index == -1 || ! AudioItem.areSame( current.getItem( index ), playbackService.getCurrentItem() ) ) {
                        AudioItem playing = playbackService.getCurrentItem();
                        if ( playing != null ) {
                            index = playlist.indexOf( playing );
                            if ( index == -1 ) {
                                index = playlist.indexOfUri( playing.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( playlist.isValidIndex( index ) ) {
                        playlist.setCurrentIndex( index );
                    }
                }
                // The service's playback state is copied onto the new list even when the lists
                // already matched.
                playlist.playerState = playbackService.getState();
            }
            playbackService.setPlaylist( playlist );
            playbackService.startPosition = 0;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while list position and player
     * state use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * The saved preference wins; savedRepeatMode returns null only when getPrefs does, since
     * Enum.valueOf never returns null, so the playlist and service fallbacks are reached only in
     * that case.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if ( mode == null ) {
            if ( currentPlaylist != null ) {
                mode = currentPlaylist.repeatMode;
            } else {
                if ( playbackService != null ) {
                    mode = playbackService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as currentRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if ( mode == null ) {
            if ( currentPlaylist != null ) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if ( playbackService != null ) {
                    mode = playbackService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF; a stored string that is not a RepeatMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            mode = Playlist.RepeatMode.valueOf( prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }
        return mode;
    }

    /**
     * Stored under "PLAYLIST_MODE", written by setShuffleMode; a missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        return mode;
    }

    /**
     * Sets the playlist cursor first, so even when nothing can be played the list shows the chosen
     * row as current; it returns when the adapter has no item at that index or the service is
     * missing.
     */
    private void playTrack( int index ) {
        if ( currentPlaylist != null ) {
            currentPlaylist.setCurrentIndex( index );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ( adapter == null ) ? null : (AudioItem) adapter.getItem( index );
        if ( item == null || playbackService == null ) {
            return;
        }
        // The whole playlist is handed to the service, and the play intent carries only the index.
        playbackService.setPlaylist( currentPlaylist );
        playbackService.startPosition = 0;
        playbackService.setAutoPlay( false );
        Intent intent = new Intent( playbackService.getPlayAction(), null, this, playbackService.getClass() );
        intent.putExtra( "com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index );
        startService( intent );

        // Clearing the cached title view makes setTrackTitle look it up again and lets
        // updatePlaybackUi replace the title with the new now-playing text.
        trackTitle = null; // force update
        // When the service is not yet bound, the same play intent is used to bind it, and
        // onServiceConnected refreshes the UI later.
        if ( ! serviceBound ) {
            bindRequested = true;
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Scrolls to the saved first-visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences( MODE_PRIVATE );
        if ( pref != null ) {
            int listIndex = pref.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the player
     * state and current track when a playlist exists; commit writes synchronously because this
     * runs from onPause.
     */
    private void saveListState() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences( MODE_PRIVATE );
            if ( pref != null ) {
                SharedPreferences.Editor ed = pref.edit();
                if ( ed != null ) {
                    ed.putInt( "listIndex", listIndex );
                    if ( currentPlaylist != null ) {
                        ed.putString( "playerState", currentPlaylist.playerState.name() );
                        ed.putInt( "currentTrack", currentPlaylist.getCurrentIndex() );
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The main gate for playback UI: true only when the service is known and its playlist
     * describes the same playlist as the activity's; most controls and AudioServiceReceiver check
     * it.
     */
    private boolean isPlayingPlaylist() {
        return    playbackService != null
               && currentPlaylist != null
               && currentPlaylist.isSamePlaylist( playbackService.getPlaylist() );
    }

    /**
     * A color of -1 means the color comes from the toolbar theme's text color; when no toolbar
     * theme is set, activeColor keeps its previous value. The inactive color is the theme's
     * secondary color, or equal to the active one.
     */
    private void applyThemeColor( int color ) {
        if ( color == -1 ) {
            int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( theme != 0 ) {
                color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, theme ) );
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int skin = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( skin != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, skin ), activeColor );
        }

        // Playback buttons and time labels get the active color; the shuffle and repeat indicators
        // start with the inactive color until updateIndicators recolors them by mode.
        ImageView icon = (ImageView) findViewById( R.id.play );
        if ( icon != null ) {
            icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        icon = (ImageView) findViewById( R.id.pause );
        if ( icon != null ) {
            icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView text = (TextView) findViewById( R.id.track_title );
        if ( text != null ) {
            text.setTextColor( activeColor );
        }
        text = (TextView) findViewById( R.id.time_current );
        if ( text != null ) {
            text.setTextColor( activeColor );
        }
        icon = (ImageView) findViewById( R.id.prev );
        if ( icon != null ) {
            icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        icon = (ImageView) findViewById( R.id.next );
        if ( icon != null ) {
            icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        icon = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( icon != null ) {
            icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        icon = (ImageView) findViewById( R.id.indicator_repeat );
        if ( icon != null ) {
            icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        text = (TextView) findViewById( R.id.time_total );
        if ( text != null ) {
            text.setTextColor( activeColor );
        }
    }

    /**
     * A title color of -1 leaves the controls background unchanged; allColor goes on to
     * applyThemeColor, where -1 again means theme-derived.
     */
    @Override
    protected final void applyColors(int titleColor, int allColor) {
        if ( titleColor != -1 ) {
            controlsColor = titleColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( controls != null ) {
                controls.setBackgroundColor( controlsColor );
            }
        }
        applyThemeColor( allColor );
    }

    @Override
    protected final void setContentLayout() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed( this, "none" );
    }

    /**
     * Share is pinned to the action bar with its icon when enabled and removed otherwise; refresh
     * is kept only for expandable playlists, and a deferred progress request is replayed once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if ( shareMenuEnabled ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction ) {
            refreshItem = menu.findItem( R.id.refresh );
            if ( progressWhenReady ) {
                startProgress();
            }
        } else {
            // Clearing the reference makes later startProgress calls defer instead of expanding a
            // removed item.
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL maps to the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem( R.id.shuffle_mode );
        if ( shuffle != null ) {
            SubMenu shuffleMode = shuffle.getSubMenu();
            if ( shuffleMode != null ) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int id = ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMode.findItem( id );
                if ( modeItem != null ) {
                    modeItem.setChecked( true );
                }
            }
        }

        MenuItem repeat = menu.findItem( R.id.repeat_mode );
        if ( repeat != null ) {
            SubMenu repeatMode = repeat.getSubMenu();
            if ( repeatMode != null ) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // OFF is the default, so any repeat mode other than ONE_TRACK or ALL_TRACKS checks
                // the off entry.
                int id = R.id.repeat_mode_off;
                switch ( mode ) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMode.findItem( id );
                if ( modeItem != null ) {
                    modeItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Builds "title (artist, album, year)" from whichever of those parts are present, adds the URI
     * for remote items, falls back to the URI alone when there is no title, and wraps the result
     * in the listening_to string. Example: title "Song", no artist, album "LP", year "1999" gives
     * "Song (LP, 1999)".
     */
    private String describeTrack( AudioItem item ) {
        String description = "";
        if ( item != null ) {
            if ( item.title != null && item.title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                description = item.title;
                if ( haveArtist || haveAlbum || haveYear ) {
                    description += " (";
                    if ( haveArtist ) {
                        description += artist;
                        if ( haveAlbum ) {
                            description += ", " + album;
                        }
                        if ( haveYear ) {
                            description += ( ", " + year );
                        }
                    } else {
                        if ( haveAlbum ) {
                            description += album;
                            if ( haveYear ) {
                                description += ( ", " + year );
                            }
                        } else if ( haveYear ) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                if ( item.isRemote() ) {
                    if ( description.length() > 0 ) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if ( item.uri != null && item.uri.length() > 0 ) {
                description = item.uri;
            }
        }

        return getString( R.string.listening_to, description );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Tracks whether this activity handled the item; items left false fall through to
        // super.onOptionsItemSelected.
        boolean completed = false;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                completed = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text when the player is prepared and the text
                // is not no_track, adding the URI for a remote item; otherwise the playlist's
                // current item is described, and the app name is the last fallback.
                String body = "";
                if ( playbackService != null && playbackService.isPrepared() ) {
                    String title = playbackService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && ! title.equals( getString( R.string.no_track ) ) ) {
                        body = getString( R.string.listening_to, title );
                    }
                    AudioItem playing = playbackService.getCurrentItem();
                    if ( playing != null && playing.isRemote() ) {
                        if ( body.length() > 0 ) {
                            body += " ";
                        }
                        body += playing.uri;
                    }
                } else if ( currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 ) {
                    body = describeTrack( currentPlaylist.getCurrentItem() );
                }

                if ( body.length() == 0 ) {
                    body = getString( R.string.listening_to, AppTheme.getAppName( this, themeResId ) );
                }
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, body );
                startActivity( intent );
                completed = true;
                break;
            // The shuffle entries leave completed false, so these items also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            // Repeat entries are handled only when a playlist exists; without one they go to
            // super.
            case R.id.repeat_mode_off:
                if ( currentPlaylist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    completed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( currentPlaylist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    completed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( currentPlaylist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    completed = true;
                }
                break;
            // Saves the scroll position before the list is rebuilt by expansion.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getString( R.string.Audio460643_activity_title );
                completed = true;
                break;
            case R.id.stop:
                if ( playbackService != null ) {
                    startService( new Intent( playbackService.getStopAction(), null, this, playbackService.getClass() ) );
                }
                completed = true;
                break;
        }
        return completed || super.onOptionsItemSelected(item);
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED loads the
     * file if it is under a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio460643_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 1000L * 60 * 60 * 24  ); // 1 day cache
            }
        }
    }

    /**
     * Binding is guarded by the two flags, so repeated starts bind once; each receiver is
     * registered only when null and onStop clears it, so registrations do not pile up.
     * broadcastManager must already be set by onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( ! serviceBound && ! bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent( "com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class );
            // The start intent asks for player type 0.
            intent.putExtra( "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
            // The cache service is bound inside the same guard, so it follows the playback
            // service's binding state.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if ( serviceReceiver == null ) {
            final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            serviceReceiver = new AudioServiceReceiver();
            if ( serviceReceiver != null ) {
                broadcastManager.registerReceiver( serviceReceiver, intentFilter );
            }
        }
        if ( ringtoneReceiver == null ) {
            final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
            }
        }
        if ( playlistReceiver == null ) {
            final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
            }
        }

        // Refreshes the controls with whatever service state is known now; the connection callback
        // refreshes again once the service arrives.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds
     * both services, unregisters the receivers, clears the cached title and seek bar views and
     * stops the progress indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ( playlistExpandable && ! Audio460643_PlaylistManager.isSaving( this ) ) {
            savePlaylistFile();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Both services are unbound under the playback flags, matching how onStart bound them
        // together.
        if ( serviceBound || bindRequested ) {
            unbindService( playbackConnection );
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( serviceReceiver != null ) {
            broadcastManager.unregisterReceiver( serviceReceiver );
            serviceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        trackTitle = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public void onClick(View v) {
        if ( v == null ) {
            return;
        }
        switch ( v.getId() ) {
            // Hands the activity's playlist to the service and plays its current index, or index 0
            // without a playlist, with player type 0.
            case R.id.play:
                if (playbackService != null) {
                    playbackService.setPlaylist( currentPlaylist );
                    playbackService.startPosition = 0;
                    Intent intent = new Intent( playbackService.getPlayAction(), null, this, playbackService.getClass() );
                    intent.putExtra( "com.mivorio.dev717264.app887919.extra.TRACK_INDEX", ( currentPlaylist != null ) ? currentPlaylist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    eventName();
                    getString( R.string.Audio460643_activity_title );
                }
                break;
            case R.id.pause:
                if ( playbackService != null ) {
                    startService( new Intent( playbackService.getPauseAction(), null, this, playbackService.getClass() ) );
                }
                break;
            case R.id.stop:
                if ( playbackService != null ) {
                    startService( new Intent( playbackService.getStopAction(), null, this, playbackService.getClass() ) );
                }
                break;
            // When the service runs this playlist the step goes to the service; otherwise only the
            // playlist cursor moves and the list is redrawn, without starting playback.
            case R.id.prev:
                if ( isPlayingPlaylist() ) {
                    Intent intent = new Intent( playbackService.getPreviousAction(), null, this, playbackService.getClass() );
                    startService( intent );
                } else if ( currentPlaylist != null ) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.next:
                if ( isPlayingPlaylist() ) {
                    Intent intent = new Intent( playbackService.getNextAction(), null, this, playbackService.getClass() );
                    startService( intent );
                } else if ( currentPlaylist != null ) {
                    currentPlaylist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode indicatedMode = currentShuffleMode();
                if ( indicatedMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
                break;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode indicatedRepeat = currentRepeatMode();
                switch ( indicatedRepeat ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when turned on; turning it off
     * only changes the mode field and does not restore any previous order.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {
        if ( currentPlaylist != null ) {
            currentPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                currentPlaylist.shuffle();
            }
        }

        // The service's list gets the same mode and is shuffled as well unless it already has the
        // same order as the activity's list, or when there is no activity list to compare with.
        Playlist serviceList = ( playbackService != null ) ? playbackService.getPlaylist() : null;
        if ( serviceList != null ) {
            serviceList.shuffleMode = mode;
            // The service's list is only reshuffled when it is not the list shuffled above.
            if ( mode == Playlist.ShuffleMode.SHUFFLE
                    && ( currentPlaylist != null ? ! serviceList.hasSameOrder( currentPlaylist ) : true ) ) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator( mode );

        // Persisted under "PLAYLIST_MODE", which currentShuffleMode reads first.
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    /**
     * Pushes the mode to the service, the playlist, the indicator and the "REPEAT_MODE"
     * preference, in that order.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
        if ( playbackService != null ) {
            playbackService.setRepeatMode( mode );
        }
        if ( currentPlaylist != null ) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ( ) {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance ( );
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and current track are saved before the
        // activity may be stopped or destroyed.
        saveListState();
        configChanging = false;
    }

    /**
     * Cancels any track-info task and drops the service reference before super.onDestroy; the
     * blink timer is stopped so it no longer toggles the label.
     */
    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        playbackService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each entry's item id is the row position and its group id names the action, so
     * onContextItemSelected reads both back from the MenuItem.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ( currentPlaylist == null ) {
            return;
        }
        if ( ! currentPlaylist.isValidIndex( position ) ) {
            return;
        }

        AudioItem selected = currentPlaylist.getItem( position );
        if ( selected != null ) {
            menu.setHeaderTitle( selected.title );
            // Track info is offered only when the row has an item; otherwise the header falls back
            // to a generic title.
            menu.add( TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info );
        } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // The ringtone entry also requires a phone-capable device.
        if ( ringtoneEnabled && isPhoneCapable() ) {
            menu.add( USE_AS_MEDIA_SOUND, position, 0, R.string.audio_context_menu_ringtone );
        }
        if ( notificationEnabled ) {
            menu.add( USE_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound );
        }
        if ( alarmEnabled ) {
            menu.add( USE_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound );
        }
        if ( shareEnabled ) {
            menu.add( SHARE_TRACK_GROUP, position, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions, so -1 cannot be one of this activity's entries and goes to
        // super.
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }

        String body;
        Intent intent = null;
        PendingIntent autoplay;
        AudioItem selected;
        switch ( item.getGroupId() ) {
            case PLAY_TRACK_GROUP:
            // Group 15 is handled the same way as PLAY_TRACK_GROUP.
            case 15:
                playTrack( position );
                eventName();
                getString( R.string.Audio460643_activity_title );
                break;
            // Pause, stop and restart act only when the chosen row is the current track of this
            // playlist inside the service.
            case PAUSE_SEEKABLE_GROUP:
                if ( playbackService == null || currentPlaylist == null ) break;
                if ( currentPlaylist.isSamePlaylist( playbackService.getPlaylist() )
                        && currentPlaylist.isCurrentIndex( position ) ) {
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay( false );
                    startService( new Intent( playbackService.getPauseAction(), null, this, playbackService.getClass() ) );
                }
                break;
            // Only downloadable, non-live items are queued: directly with a bound cache service,
            // or through a DOWNLOAD intent with auto-play off when it is unbound.
            case DOWNLOAD_GROUP:
                if ( currentPlaylist == null ) break;
                selected = currentPlaylist.getItem( position );
                if ( selected != null && selected.isDownloadable() && ! selected.type.isLiveStream() ) {
                    if ( cacheService == null ) {
                        intent = new Intent( "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev717264.app887919.extra.FROM_URI", selected.uri );
                        intent.putExtra( "com.mivorio.dev717264.app887919.extra.AUTOPLAY", false );
                        startService( intent );
                    } else {
                        cacheService.queueDownload( selected.uri );
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_GROUP:
                if ( currentPlaylist == null ) break;
                selected = currentPlaylist.getItem( position );
                if ( selected != null && selected.isDownloadable() && ! selected.type.isLiveStream() ) {
                    // Each PendingIntent gets a fresh IdGenerator request code, since
                    // PendingIntents are matched by request code and intent but not by extras;
                    // reused codes with flag 0 would return an earlier intent carrying stale
                    // extras.
                    int requestCode = IdGenerator.next();
                    Playlist list = currentPlaylist;
                    String title = selected.title;
                    // The play intent carries the track index, player type 0, playlist id, manager
                    // prefix, optional title and a PendingIntent that reloads the playlist file.
                    Intent play = new Intent(
                            "com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class );
                    play.putExtra( "com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position );
                    play.putExtra( "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0 );
                    if ( list != null ) {
                        play.putExtra( "com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", list.id );
                    }
                    play.putExtra( "com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460643_PlaylistManager.getPrefix() );
                    if ( title != null && ! title.isEmpty() ) {
                        play.putExtra( "com.mivorio.dev717264.app887919.extra.TITLE", title );
                    }
                    Intent load = Audio460643_PlaylistManager.buildLoadIntent( this, "Audio460643_playlist.json" );
                    play.putExtra( "com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    load, 0 ) );

                    autoplay = PendingIntent.getService( this, requestCode, play, 0 );
                    // The cache service receives the auto-play PendingIntent either through a
                    // direct download call or, when unbound, through a DOWNLOAD intent with
                    // auto-play on.
                    if ( autoplay != null ) {
                        if ( cacheService != null ) {
                            cacheService.download( selected.uri, false, true, autoplay );
                        } else {
                            intent = new Intent( "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev717264.app887919.extra.FROM_URI", selected.uri );
                            intent.putExtra( "com.mivorio.dev717264.app887919.extra.AUTOPLAY", true );
                            intent.putExtra( "com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplay );
                            startService( intent );
                        }
                        eventName();
                        getString( R.string.Audio460643_activity_title );
                    } else {
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or with a DELETE intent when it
            // is unbound.
            case ERASE_CACHED_ITEM_GROUP:
                if ( currentPlaylist == null ) break;
                selected = currentPlaylist.getItem( position );
                if ( selected != null ) {
                    if ( cacheService == null ) {
                        intent = new Intent( "com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev717264.app887919.extra.FROM_URI", selected.uri );
                        startService( intent );
                    } else {
                        cacheService.deleteCache( selected.uri );
                    }
                }
                break;
            // Cancelling a download needs the bound service; otherwise nothing happens.
            case STOP_CACHED_ITEM_GROUP:
                if ( currentPlaylist == null || cacheService == null ) break;
                selected = currentPlaylist.getItem( position );
                if ( selected != null ) {
                    cacheService.cancelDownload( selected.uri );
                }
                break;
            case STOP_SEEKABLE_GROUP:
                if ( playbackService == null || currentPlaylist == null ) break;
                if ( currentPlaylist.isSamePlaylist( playbackService.getPlaylist() )
                        && currentPlaylist.isCurrentIndex( position ) ) {
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay( false );
                    startService( new Intent( playbackService.getStopAction(), null, this, playbackService.getClass() ) );
                }
                break;
            // For the playing row the service seeks to 0; in both branches a bound cache service
            // has the item's size reset to 0, and the list redraws when either action happened.
            case RESTART_SEEKABLE_GROUP:
                if ( playbackService == null || currentPlaylist == null ) break;
                boolean enableChangeIndicator = cacheService != null;
                boolean changeIndicator;
                if (  currentPlaylist.isSamePlaylist( playbackService.getPlaylist() )
                        && currentPlaylist.isCurrentIndex( position ) ) {
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay( false );
                    playbackService.seekTo( 0 );
                    if ( enableChangeIndicator ) {
                        cacheService.setItemSize( currentPlaylist.getUri( position ), 0 );
                    }
                    changeIndicator = true;
                } else {
                    changeIndicator = enableChangeIndicator;
                    if ( changeIndicator ) {
                        cacheService.setItemSize( currentPlaylist.getUri( position ), 0 );
                    }
                }
                if ( changeIndicator ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Shares the chosen row's description as plain text; a missing playlist or item shows
            // a toast instead.
            case SHARE_TRACK_GROUP:
                if ( ! shareEnabled ) break;

                if ( currentPlaylist != null ) {
                    selected = currentPlaylist.getItem( position );
                    if ( selected != null ) {
                        body = describeTrack( selected );
                        if ( body.length() == 0 ) {
                            body = getString( R.string.listening_to, AppTheme.getAppName( this, themeResId ) );
                        }
                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, body );
                    } else {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                if ( intent != null ) {
                    startActivity( intent );
                }
                break;
            // Setting any sound first needs system-settings write access and then storage
            // permission; each step either continues directly or asks and resumes in a result
            // callback.
            case USE_AS_ALARM_SOUND:
                if ( ! alarmEnabled ) break;

                if ( canWriteSettings() ) {
                    setSoundWithPermission( USE_AS_ALARM_SOUND, position );
                } else {
                    requestWriteSettings( USE_AS_ALARM_SOUND, position );
                }
                break;
            case USE_AS_NOTIFICATION_SOUND:
                if ( ! notificationEnabled ) break;

                if ( canWriteSettings() ) {
                    setSoundWithPermission( USE_AS_NOTIFICATION_SOUND, position );
                } else {
                    requestWriteSettings( USE_AS_NOTIFICATION_SOUND, position );
                }
                break;
            case USE_AS_MEDIA_SOUND:
                if ( ! ringtoneEnabled ) break;

                if ( canWriteSettings() ) {
                    setSoundWithPermission( USE_AS_MEDIA_SOUND, position );
                } else {
                    requestWriteSettings( USE_AS_MEDIA_SOUND, position );
                }
                break;
            // Only records the item and shows the loading dialog; onPrepareDialog starts the
            // matching info task.
            case TRACK_INFO_GROUP:
                if (currentPlaylist != null) {
                    selected = currentPlaylist.getItem(position);
                    if (selected != null) {
                        trackInfoItem = selected;
                        showDialog(LOADING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Context-menu group ids; onContextItemSelected switches on them.
     */
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int PAUSE_SEEKABLE_GROUP = 16;
    private static final int STOP_SEEKABLE_GROUP = 17;
    private static final int RESTART_SEEKABLE_GROUP = 18;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int STOP_CACHED_ITEM_GROUP = 13;
    private static final int ERASE_CACHED_ITEM_GROUP = 19;
    private static final int SHARE_TRACK_GROUP = 4;

    /**
     * The sound group ids also serve as permission request codes, so they must keep matching the
     * *_REQUEST constants below.
     */
    private static final int USE_AS_ALARM_SOUND = 3;
    private static final int USE_AS_NOTIFICATION_SOUND = 2;
    private static final int USE_AS_MEDIA_SOUND = 1;
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Equal to the sound group ids, which setSoundWithPermission passes as request codes.
     */
    private static final int USE_AS_ALARM_REQUEST = 3;
    private static final int USE_AS_NOTIFICATION_REQUEST = 2;
    private static final int USE_AS_RINGTONE_REQUEST = 1;
    /**
     * Kept apart from the 1–3 permission codes so onActivityResult can tell the settings screen's
     * result apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Handles playback broadcasts from the service, ignoring them all unless this activity's
     * playlist is the one in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( ! isPlayingPlaylist() ) {
                return;
            }

            if ( "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals( action ) ) {
                String extra = intent.getStringExtra( "com.mivorio.dev717264.app887919.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0 );
                // The state extra is turned into an enum with valueOf, so a missing or unknown
                // state string throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( extra );
                switch ( state ) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing:
                        if ( playbackService != null ) {
                            setTrackTitle( playbackService.getNowPlayingText() );
                        }
                        Audio460643.this.updatePlayPauseButtons( true );
                        stopBlink();
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    // Stopped resets the position and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        Audio460643.this.updatePlayPauseButtons( false );
                        stopBlink();
                        if ( statusText != null
                                && ! statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the one-second position
                    // polling.
                    case Playing:
                        Audio460643.this.updatePlaybackUi();
                        Audio460643.this.updatePlayPauseButtons( true );
                        stopBlink();
                        break;
                    case Paused:
                        Audio460643.this.updatePlayPauseButtons( false );
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra( "com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( progress );
                    setCurrentTime( TimeFormatter.format( progress ) );
                }
            } else if ( "com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String extra = intent.getStringExtra( "com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes no_track; with the service stopped and a real title showing,
                // the title is blanked instead.
                if ( extra == null || extra.length() == 0 ) {
                    extra = getString( R.string.no_track );
                } else if (   playbackService != null
                           && playbackService.getState() == AudioService.PlaybackState.Stopped
                           && statusText != null
                           && ! statusText.equals( getString( R.string.no_track ) ) ) {
                    extra = "";
                }
                setTrackTitle( extra );
            } else if ( "com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals( action ) ) {
                // Nothing to update for a track change.
            } else if ( "com.mivorio.dev717264.app887919.broadcast.ERROR".equals( action ) ) {
                // Error text replaces the title and stays there, because updatePlaybackUi only
                // overwrites no_track or empty status text.
                String extra = intent.getStringExtra( "com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE" );
                if ( extra != null ) {
                    setTrackTitle( extra );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player's
     * state, off the main thread; it returns whether anything changed, and onPostExecute redraws
     * the list on the main thread. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460643 activity;

        @Override
        protected final Object doInBackground( Object[] args ) {
            boolean needsRedisplay = false;
            if ( activity.currentPlaylist != null && activity.cacheService != null ) {
                // Both cache settings are read once per run.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.playbackService != null ) {
                    // When the service plays another list, the empty item stands in for the
                    // playing track, so sameTrack compares each item with it.
                    boolean inStartedPlaylist = activity.currentPlaylist.isSamePlaylist( activity.playbackService.getPlaylist() );
                    AudioItem playing = inStartedPlaylist
                            ? activity.playbackService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();
                    for ( int i = 0; i < n && ! isCancelled(); i++ ) {
                        AudioItem item = activity.currentPlaylist.getItem( i );
                        if ( item == null ) {
                            continue;
                        }
                        String url = item.uri;
                        boolean sameTrack = item.isSameAs( playing );
                        if ( activity.cacheService.hasCacheItem( url ) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem( url );
                            // An entry marked downloaded loses that mark when caching is off or
                            // its file is gone; a DOWNLOADED-state entry without the mark gains it
                            // when the file exists and caching is on, and is reset to NONE
                            // otherwise. Example: caching off and an entry marked downloaded gives
                            // setItemDownloaded false and a redraw.
                            if ( cacheItem.downloaded ) {
                                if ( ! ( keepOffline && activity.isCachedFilePresent( cacheItem.fileName ) ) ) {
                                    activity.cacheService.setItemDownloaded( url, false );
                                    needsRedisplay = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if ( keepOffline && activity.isCachedFilePresent( cacheItem.fileName ) ) {
                                    activity.cacheService.setItemDownloaded( url, true );
                                } else {
                                    activity.cacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                }
                                needsRedisplay = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED entries are queued again, but only
                            // downloadable non-live items.
                            if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                if ( item.isDownloadable() && ! item.type.isLiveStream() ) {
                                    activity.cacheService.queueDownload( item.uri );
                                }
                            } else if (   ( state == CacheItem.CacheState.PLAYING
                                          || state == CacheItem.CacheState.STREAMING )
                                    && ( ! inStartedPlaylist || ! sameTrack ) ) {
                                activity.cacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
                                needsRedisplay = true;
                            }
                        }
                        // The playing track's entry gets STREAMING, PLAYING or PAUSED from the
                        // service; any other player state leaves it unchanged.
                        if ( inStartedPlaylist && sameTrack ) {
                            CacheItem.CacheState cacheState;
                            if ( activity.playbackService.isPlaying() ) {
                                cacheState = activity.playbackService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                            } else if ( activity.playbackService.isPaused() ) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemStatus( url, cacheState );
                            needsRedisplay = true;
                        }
                    }
                } else {
                    int n = activity.currentPlaylist.size();
                    for ( int i = 0; i < n && ! isCancelled(); i++ ) {
                        AudioItem item = activity.currentPlaylist.getItem( i );
                        if ( item != null ) {
                            String url = item.uri;
                            if ( activity.cacheService.hasCacheItem( url ) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( url );
                                if ( cacheItem.downloaded ) {
                                    if ( keepOffline && activity.isCachedFilePresent( cacheItem.fileName ) ) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded( url, false );
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( keepOffline && activity.isCachedFilePresent( cacheItem.fileName ) ) {
                                        activity.cacheService.setItemDownloaded( url, true );
                                    } else {
                                        activity.cacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                    }
                                }
                                needsRedisplay = true;
                            }
                        }
                    }
                }
            } else if ( activity.currentPlaylist != null ) {
                AudioCacheService service = activity.cacheService;
            }

            return needsRedisplay;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            // Cancelled runs, runs with no changes and a missing RecyclerView skip the redraw.
            Boolean needsRedisplay = (Boolean) result;
            if ( isCancelled() || ! needsRedisplay ) {
                return;
            }

            if ( activity.recyclerView == null ) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if ( position < 0 ) {
            return;
        }

        playTrack( position );

        // User has clicked on a track.
        eventName();
        getString( R.string.Audio460643_activity_title );
    }

    /**
     * Applies the playlist manager's replies: a loaded or expanded playlist becomes the current
     * one, a missing file triggers expansion, and an expansion error ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before currentPlaylist is replaced: the service is moved onto the new
                // list if it has no list or holds the old one.
                boolean reassignService = playbackService != null
                    && ( playbackService.getPlaylist() == null
                         || playbackService.getPlaylist().isSamePlaylist( currentPlaylist ) );
                // Saved modes are read first and applied to the incoming list, so a freshly loaded
                // file does not override the user's choice.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Audio460643_PlaylistManager.getSharedPlaylist();
                if ( playlist != null ) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist( currentPlaylist );
                    setupList();
                    updateIndicators();
                    // The loaded list is written back through savePlaylistFile.
                    savePlaylistFile();

                    if ( reassignService ) {
                        playbackService.setPlaylist( currentPlaylist );
                        playbackService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Blinking resumes when the service is paused on this playlist.
                    if ( playbackService != null && isPlayingPlaylist()
                            && playbackService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlink();
                    }
                }
            } else if ( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // A missing or expired file falls back to expanding the playlist from the resource
                // arrays.
                expandPlaylist();
            } else if ( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean reassignService = playbackService != null
                    && ( playbackService.getPlaylist() == null
                         || playbackService.getPlaylist().isSamePlaylist( currentPlaylist ) );
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Audio460643_PlaylistManager.getSharedPlaylist();
                if ( playlist != null ) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist( currentPlaylist );
                    setupList();
                    updateIndicators();

                    if ( reassignService ) {
                        playbackService.setPlaylist( currentPlaylist );
                        playbackService.startPosition = 0;
                    }
                }
                // Ends the progress indicator whether or not a shared playlist was delivered.
                stopProgress();
            } else if ( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if ( "com.mivorio.dev717264.app887919.Audio460643.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String extra = intent.getStringExtra( "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS" );
                if ( extra != null ) {
                    // The status string goes through valueOf, so an unknown value throws; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf( extra );
                    switch ( status ) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            if ( ! "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Builds the two managed dialogs; the inflated info view is kept in trackInfoView so
     * onPrepareDialog can fill it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;

        switch ( id ) {
            case Audio460643.TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from( Audio460643.this );
                trackInfoView = factory.inflate( R.layout.audio_track_info, null );

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
                builder.setTitle( R.string.track_info_dialog_title )
                       .setView( trackInfoView )
                       .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick( DialogInterface dialog, int which ) {
                                    // OK and cancel both clear showingTrackInfo, so the dialog is
                                    // not treated as open after recreation.
                                    showingTrackInfo = false;
                                }
                            } )
                       .setOnCancelListener( new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel( DialogInterface dialog ) {
                                    showingTrackInfo = false;
                                }
                            } );
                dialog = builder.create();
                break;
            case Audio460643.LOADING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog( this );
                dialog = progress;
                progress.setMessage( getString( R.string.getting_track_info) );
                progress.setIndeterminate( true );
                // Cancelling the progress dialog cancels the running task and removes the dialog
                // so the next showDialog builds it fresh.
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( LOADING_TRACK_INFO );
                        }
                    }
                } );
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    /**
     * Called from the info tasks' listeners; it clears the task and item first, then posts the UI
     * work to the handler, which was created on the thread that built the activity.
     */
    private void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
        trackInfoTask = null;
        trackInfoItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed before the result dialog opens so the two
                    // never show together.
                    removeDialog( LOADING_TRACK_INFO );
                    String lineSep = System.getProperty( "line.separator" );
                    // Metadata other than the empty instance adds the song title below the item
                    // title and builds a status block: online when status is non-zero, then
                    // listeners, peak, maximum and bitrate lines.
                    if ( metadata != null && metadata != TrackMetadata.empty() ) {
                        if ( metadata.getSongTitle().length() > 0 ) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                getString( metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline ) +
                                lineSep +
                                getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) +
                                lineSep +
                                getString( R.string.metadata_peak_listeners, metadata.peakListeners ) +
                                lineSep +
                                getString( R.string.metadata_max_listeners, metadata.maxListeners ) +
                                lineSep +
                                getString( R.string.metadata_bitrate, metadata.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( Audio460643.TRACK_INFO_DIALOG );

                    isNewBadHtml( item.uri );
                }});
        }
    }

    /**
     * Fills the track-info dialog from the saved fields, or starts the info task for the loading
     * dialog; onPrepareDialog runs on every showDialog call.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if ( id == Audio460643.TRACK_INFO_DIALOG ) {
            if ( Audio460643.this.showingTrackInfo ) {
                if ( trackInfoView != null ) {

                    TextView text = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( text != null ) {
                        // An empty title shows the track_has_no_title text.
                        text.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString( R.string.track_has_no_title ) );
                    }

                    // Each section shows its heading, underline and text when its field is
                    // non-empty and hides all three otherwise.
                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View underline = trackInfoView.findViewById( R.id.artist_line );
                    text = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.VISIBLE );
                        }
                        if ( text != null ) {
                            text.setText( trackInfoArtist );
                            text.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.GONE );
                        }
                        if ( text != null ) {
                            text.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.album_heading );
                    underline = trackInfoView.findViewById( R.id.album_line );
                    text = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.VISIBLE );
                        }
                        if ( text != null ) {
                            text.setText( trackInfoAlbum );
                            text.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.GONE );
                        }
                        if ( text != null ) {
                            text.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.year_heading );
                    underline = trackInfoView.findViewById( R.id.year_line );
                    text = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.VISIBLE );
                        }
                        if ( text != null ) {
                            text.setText( trackInfoYear );
                            text.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.GONE );
                        }
                        if ( text != null ) {
                            text.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    underline = trackInfoView.findViewById( R.id.shoutcast_line );
                    text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.VISIBLE );
                        }
                        if ( text != null ) {
                            text.setText( trackInfoShoutcast );
                            text.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.GONE );
                        }
                        if ( text != null ) {
                            text.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.description_heading );
                    underline = trackInfoView.findViewById( R.id.description_line );
                    text = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.VISIBLE );
                        }
                        if ( text != null ) {
                            text.setText( trackInfoDescription );
                            text.setVisibility( View.VISIBLE );
                            // The scroll position is applied after layout through post, because
                            // scrolling before the text is measured would not take effect.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scroller != null ) {
                                scroller.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo( 0, trackInfoScrollY );
                                    }
                                });
                            }
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if ( underline != null ) {
                            underline.setVisibility( View.GONE );
                        }
                        if ( text != null ) {
                            text.setVisibility( View.GONE );
                        }
                    }
                }
            }
        } else if ( id == Audio460643.LOADING_TRACK_INFO ) {
            // The task type follows the item: a live stream uses StreamInfoTask if its URI passes
            // isNewBadHtml and otherwise shows empty metadata, an asset uses AssetInfoTask, and
            // anything else uses RemoteInfoTask.
            final AudioItem item = trackInfoItem;
            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    if ( isNewBadHtml( item.uri ) ) {
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask( new TrackInfoTask.Listener() {
                            public void onTrackInfo( TrackMetadata metadata ) {
                                showTrackInfo( item, metadata );
                            }
                        } );
                        trackInfoTask = task;
                        task.execute( new String[]{ item.uri } );
                    } else {
                        showTrackInfo( item, TrackMetadata.empty() );
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        public void onTrackInfo( TrackMetadata metadata ) {
                            showTrackInfo( item, metadata );
                        }
                    };
                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask( infoListener );
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are prefixed with the playlist folder, or the fixed
                            // folder when there is no playlist. Example: folder
                            // "Audio460643/playlist_84" and URI "a.mp3" give
                            // "Audio460643/playlist_84/a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio460643/playlist_84";
                            if ( folder != null && ! "".equals( folder ) ) {
                                path = folder + "/" + path;
                            }
                            task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        String message = getString( R.string.error_loading_metadata_or_file );
                                        Toast toast = Toast.makeText( Audio460643.this, message, Toast.LENGTH_LONG );
                                        if ( toast != null ) {
                                            toast.show();
                                        }
                                    }});
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask( infoListener );
                        trackInfoTask = task;
                        task.execute( new String[]{ item.uri } );
                    }
                }
            } else {
                // No selected item means there is nothing to load, so only an error toast is
                // posted.
                if ( handler != null ) {
                    handler.post( new Runnable() {
                        @Override
                        public final void run() {
                            String message = getString( R.string.error_no_item_selected_to_retrieve_metadata );
                            Toast toast = Toast.makeText( Audio460643.this, message, Toast.LENGTH_LONG );
                            if ( toast != null ) {
                                toast.show();
                            }
                        }});
                }
            }
        }
    }

    /**
     * Maps the request code back to a ringtone type and calls setSound with the saved track index
     * if the first result was granted; the pending values are cleared after every result,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case USE_AS_RINGTONE_REQUEST:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case USE_AS_NOTIFICATION_REQUEST:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case USE_AS_ALARM_REQUEST:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the settings screen, a granted permission continues with the storage step
     * using the saved type and index; otherwise the pending request is dropped. Every result still
     * reaches super.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                        setSoundWithPermission( pendingRequestCode, pendingTrackIndex );
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from the activity_000_classes string array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString( R.string.Audio460643_activity_title );
    }

    /**
     * Order matters: the broadcast manager must exist before onStart registers receivers, and the
     * controls must be inflated before any buttons are looked up.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle( R.string.Audio460643_activity_title );

        // Find and inflate the music controls only.
        ViewStub controls = (ViewStub) findViewById( R.id.music_controls );
        if ( controls != null ) {
            controls.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controls.setInflatedId( View.NO_ID );
            View controlsView = controls.inflate();
            if ( controlsView == null ) {
                controls.setVisibility( View.GONE );
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.next );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( button != null ) {
            button.setOnClickListener( this );
        }

        // No null check here: the layout must contain the recycler, and many later methods use it
        // directly.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( themeResId == -1 ) {
            themeResId = AppTheme.getThemeId( this );
        }
        boolean restoringTrackInfo;
        // A saved item whose info was still loading counts as restoring track info, so the
        // playlist is then loaded with max age 0.
        if ( savedInstanceState != null ) {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            trackInfoItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null ) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation does not replay the request.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Build the playlist here unless the playlist manager is already loading it.
        playFirstPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from file and a
        // fixed one is built from the resource arrays here and shown; otherwise the result will
        // come by broadcast once onStart registers the receivers.
        if ( ! Audio460643_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio460643_track_types,
                    R.array.Audio460643_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // Example: with no track info showing, the file is accepted if under 86,400,000 ms
                // (one day) old; with track info showing or being restored, 0 is passed.
                loadPlaylist( ! showingTrackInfo && ! restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L ); // 1 day cache
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Audio460643/playlist_84";
                Playlist.PlaylistExpander withResources = expander.addTracks( this,
                        R.array.Audio460643_track_files,
                        R.array.Audio460643_track_titles,
                        R.array.Audio460643_track_descriptions,
                        R.array.Audio460643_track_types );
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = currentShuffleMode();
                withResources.repeatMode = currentRepeatMode();
                withResources.ownerClassName = getClass().getName();
                currentPlaylist = withResources.build();
                setupList();
            }
        } else {
            // During an ongoing load only a fresh start recomputes expandability, since recreation
            // restored it from the saved state; an ongoing expansion shows the indicator again.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio460643_track_types,
                        R.array.Audio460643_track_files );
                needRefreshAction = playlistExpandable;
            }
            if ( Audio460643_PlaylistManager.isExpanding( this ) ) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) )
                .getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colors from the toolbar theme.
        applyThemeColor( -1 );
    }

    @Override
    public void onSaveInstanceState ( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // The item is saved only while its info is loading; onCreate uses its presence to tell
        // that loading must restart.
        if ( trackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll position is read from the dialog only while it is shown; otherwise no scroll
        // key is written and restore falls back to 0.
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                View scroller = trackInfoView.findViewById( R.id.scrollview );
                if ( scroller != null ) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState ( Bundle outState ) {
        super.onRestoreInstanceState( outState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
