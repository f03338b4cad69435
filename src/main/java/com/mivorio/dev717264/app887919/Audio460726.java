/*
 * Runs a screen that lists a fixed set of audio tracks and controls their playback through a bound
 * AudioService, with extra actions for ringtones, sharing, track info and a download cache held by
 * AudioCacheService. The playlist is either built straight from four resource arrays or, when
 * those tracks need expanding, requested from the Audio460726_PlaylistManager service, which hands
 * the result back through its static current-playlist slot plus a local broadcast that
 * PlaylistManagerReceiver installs. The fields playlist, audioService and audioCacheService are
 * the shared state that the receivers, service connections, click handlers and CacheSyncTask all
 * read and replace. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them again. Most UI updates are driven by service broadcasts and by the
 * audio connection callback, which reconciles the screen's playlist with the service's and runs
 * any pending auto-play once.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for its own transport buttons and as the adapter's row-click and
 * context-menu callback, so each row action arrives here with the track's index.
 */
public class Audio460726 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
		
    /**
     * Set to true when a non-configuration instance is handed over and reset to false in onPause.
     */
    private boolean                 retaining;
    
	@Override
	public final String[]			getActivityClasses()	{ return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String          getActivityType()       { return "Audio"; }
    @Override
    protected final String          getActivityTitle()      { return getString(R.string.Audio460726_activity_title); }
    /**
     * Delegates the ad decision to the single static gate that every instance of this screen
     * shares, passing the key "none".
     */
    @Override
    protected final boolean         shouldShowAds()         { return adGate.isAllowed(this, "none"); }
    @Override
    protected final void            setContentLayout()      { setContentView(R.layout.audio_main); } 
	private static boolean		    debugEnabled = true;
	/**
	 * Static, so every instance of this screen shares one gate and its state.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it in, and the share actions
	 * later use it to look up the app name.
	 */
	int		                        themeRes = -1;
	
	/**
	 * Both are created in onCreate; later methods use playlistView without null checks, and
	 * layoutManager backs the scroll save and restore.
	 */
	protected RecyclerView          playlistView;
	protected LinearLayoutManager   layoutManager;
	/**
	 * Holds the refresh menu item only while refreshNeeded is true; startProgress and stopProgress
	 * expand and collapse its action view to show loading.
	 */
	private MenuItem                refreshItem;
	
	/**
	 * Remembers a startProgress call made before the options menu existed, so onCreateOptionsMenu
	 * can replay it; it is also saved and restored across recreation.
	 */
	private boolean                 progressActive;
	/**
	 * Decides whether the refresh menu item is kept or removed when the options menu is built.
	 */
	private boolean                 refreshNeeded;
	/**
	 * True when the track resources have to be expanded by the playlist manager; it controls
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean                 playlistExpandable;
	private boolean                 autoPlayPending;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none; whichever
	 * of refreshPlaylistView or the service connection handles it first resets it, so it is played
	 * at most once.
	 */
	private int                     autoPlayTrack = -1;
	
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop, which lets onStart skip registering twice.
     */
    private LocalBroadcastManager   broadcastManager;
    private AudioServiceReceiver    audioReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The list shown on screen; it can be swapped for the service's own instance on connection or
	 * for the manager's result on a load or expansion broadcast.
	 */
	private Playlist                playlist;
	private PlaylistLoader          cacheWorker;
    /**
     * Created each time the cache service connects and cancelled in onStop so it stops touching
     * the activity after the screen goes away.
     */
    private CacheSyncTask           cacheSyncTask;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType              playerType = PlayerType.STREAM;
	/**
	 * These view references are looked up lazily on first use; onStop clears titleView and seekBar
	 * so the next start looks them up again.
	 */
	private ImageButton             playButton;
	private ImageButton             pauseButton;
	private SeekBar                 seekBar;
	private TextView                totalTimeView;
	private TextView                currentTimeView;
	private TextView                titleView;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists; several handlers
     * compare it with the no_track string before deciding whether to overwrite it, and it survives
     * recreation.
     */
    private String                  statusText;
    /**
     * A single Toast is reused so a new message replaces the one showing instead of queuing behind
     * it.
     */
    private Toast                   toast = null;
    private int                     controlsColor;
    /**
     * Both colours keep these starting values until applyThemeColor runs at the end of onCreate.
     */
    private int                     dimColor = -536870913;
    private int                     accentColor = -536870913;
    
    /**
     * Sentinel for "nothing pending" in pendingType and pendingIndex, and the item id that
     * onContextItemSelected hands straight to the superclass.
     */
    private final static int        ACTION_INVALID               = -1;
    
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private final static int        TRACK_INFO_DIALOG            = 2;
    private final static int        PROGRESS_DIALOG              = 3;
    
    /**
     * Request code under which the system write-settings screen reports back to onActivityResult.
     */
    private final static int        REQUEST_WRITE_SETTINGS       = 50;
    
    /**
     * The track info fields are filled by showTrackInfo, shown by onPrepareDialog and saved in
     * onSaveInstanceState, so an open dialog comes back after recreation with the same text and
     * scroll offset.
     */
    boolean		                    trackInfoShowing;
    private View                    trackInfoView;
    int                             trackInfoScrollY;
    String                          trackInfoTitle;
    String                          trackInfoAlbum;
    String                          trackInfoArtist;
    String                          trackInfoYear;
    String                          trackInfoShoutcast;
    String                          trackInfoDescription;
    
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; together they stop onStart and playTrack from binding twice, and
     * onStop resets both.
     */
    private boolean                 serviceBound = false;
    private boolean                 bindRequested = false;
    
    /**
     * Taken from the binder's serviceRef on connection and dropped in onDestroy; every user of it
     * checks for null first.
     */
    private AudioService            audioService;
    private ServiceConnection       audioConnection;
    
    private boolean				    cacheBound;
    private AudioCacheService       audioCacheService;
    private ServiceConnection       cacheConnection;
    
    /**
     * Feature switches for the context menu entries and the share action; all start true and none
     * is reassigned in this class.
     */
    private boolean                 ringtoneMenuEnabled = true;
    private boolean                 notificationMenuEnabled = true;
    private boolean                 alarmMenuEnabled = true;
    private boolean                 contextShareEnabled = true;
    private boolean                 shareActionEnabled = true;
    
    /**
     * While a ringtone action waits on a permission, these hold its type (1 ringtone, 2
     * notification, 3 alarm) and track index; the type also serves as the permission request code.
     */
    private int                     pendingType = ACTION_INVALID;
    private int                     pendingIndex = ACTION_INVALID;
    
    /**
     * Used to post dialog work onto the thread that created the activity, since track-info results
     * arrive through task callbacks.
     */
    private final Handler           mainHandler = new Handler();

    /**
     * Holds the display rotation read during onCreate.
     */
    private int                     rotation = -1;
    
    /**
     * Each tick flips the current-time label between visible and invisible; blinkVisible starts
     * false, so the first tick hides the label and the next shows it. It runs while playback is
     * paused.
     */
    private BlinkTimer              blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private boolean                 blinkVisible = false;
    
    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later only while the service is still playing, so ticking stops by itself after a pause or
     * stop; a position of -1 shows "0:00".
     */
    private Runnable                progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int pos = audioService.getCurrentPosition();
                
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Forces the label visible after stopping the timer, so a stop during the hidden phase does
     * not leave the time invisible.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the menu item exists its action view is expanded now; otherwise the request is parked
     * in progressActive for onCreateOptionsMenu to carry out.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }
    
    /**
     * Clears the parked flag too, so a progress request that ended before the menu existed is not
     * replayed later.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }
    
    @SuppressWarnings({ "deprecation", "ConstantConditions" })
	private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                // Duration and position are only read once the service reports itself prepared;
                // before that the bar just rests at zero.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is only replaced when it is missing or still shows "no track", so
                    // an error message or broadcast text already shown stays in place.
                    if (titleView == null  ||  statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    // Starts the once-a-second progress ticking; progressUpdater keeps reposting
                    // only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh; only user drags (b true) act, seeking
                // only when the service is on this playlist, while the time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        if (b && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }
                });
                
                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the controls are disabled and
                // cleared and the blink timer is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                
                // Redraws the rows so they no longer show a playing track.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
	
    private void applyThemeColor(final int color) {
        // -1 means "take the accent from the toolbar theme's text colour"; when the theme has no
        // toolbar attribute, accentColor keeps its earlier value.
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                this.accentColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            this.accentColor = color;
        }
        // dimColor falls back to the accent itself unless the toolbar theme supplies a secondary
        // colour derived from the accent.
        dimColor = accentColor;
        
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            dimColor = ThemeUtils.getSecondaryColor(toolbarTheme, accentColor);
        }
        
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the dim tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when the mode is active.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int controlsColor, int accentColor) {
        // A controlsColor of -1 leaves the control bar's background untouched, while the accent is
        // always passed on, where -1 again means "take it from the theme".
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsColor);
            }
        }
        
        applyThemeColor(accentColor);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Loads the banner into this screen's own ad container after the superclass reload.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Attaches an adapter on the first call and afterwards only swaps its playlist, restores the
	 * saved scroll row, then consumes any pending auto-play once both a playlist and the service
	 * exist.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
        
        if (playlistView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio460726);
            playlistView.setAdapter(adapter);
		} else {
            final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
	    
		restoreScrollPosition();
        
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
            // Because && binds tighter than ||, this reads "stopped, or paused on a different
            // playlist", so auto-play never interrupts audio that is paused on this same list. For
            // example, autoPlayTrack 3 with the service paused on this list plays nothing and just
            // resets autoPlayTrack to -1.
            if (audioService.isStopped() ||
                audioService.isPaused() &&  ! playlistMatchesService) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            final boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() &&  ! playlistMatchesService) {
                playTrack(0);
            }
        } else {
            // With nothing pending the method returns early; autoPlayPending is only cleared after
            // an auto-play attempt.
            return;
        }
        autoPlayPending = false;
	}

    /**
     * Each of these setters looks its view up the first time, and again after the cached reference
     * is cleared, and silently skips when the layout has no such view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(final String text) {
        // statusText is stored before the view check so the text can still be saved and restored
        // even while the view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	/**
	 * Remembers the request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
	 * when the system advises one) or, if it is already granted, sets the sound at once and clears
	 * the pending request. The grant result comes back through onRequestPermissionsResult, keyed
	 * by the type.
	 */
	private void setRingtoneWithPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showConfirmDialog(getString(R.string.file_save_permission_request),
	                              new DialogInterface.OnClickListener() {
	                                  @Override
	                                  public void onClick(final DialogInterface dialog, final int which) {
	                                      switch (which) {
	                                      case DialogInterface.BUTTON_POSITIVE:
	                                          // pendingType (1, 2 or 3) doubles as the request
	                                          // code, which is how onRequestPermissionsResult
	                                          // tells the three sound types apart.
	                                          ActivityCompat.requestPermissions(Audio460726.this,
	                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                              pendingType);
	                                          break;
	                                      // Declining, or any other button, drops the pending
	                                      // request so a later unrelated result cannot act on it.
	                                      case DialogInterface.BUTTON_NEGATIVE:
	                                      default:
	                                          pendingType = ACTION_INVALID;
	                                          pendingIndex = ACTION_INVALID;
	                                          break;
	                                      }
	                                  }
	                              }, new DialogInterface.OnCancelListener() {
	                                  @Override
	                                  public void onCancel(final DialogInterface dialog) {
	                                      pendingType = ACTION_INVALID;
	                                      pendingIndex = ACTION_INVALID;
	                                  }
	                              });
	        } else {
	            ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
	        }
	    } else {
	        // Maps the menu's type codes onto the RingtoneManager constants; an unknown type sets
	        // nothing but still clears the pending values.
	        switch (type) {
	        case 1:
	            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	            break;
	        case 2:
	            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case 3:
	            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	            break;
	        default:
	            break;
	        }
	        pendingType = ACTION_INVALID;
	        pendingIndex = ACTION_INVALID;
	    }
	}

	/**
	 * Saves the request and, once the user agrees, opens the system screen that grants this
	 * package permission to change system settings; onActivityResult picks up the saved values
	 * under REQUEST_WRITE_SETTINGS and continues with setRingtoneWithPermission.
	 */
	private void requestSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(final DialogInterface dialog, final int which) {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                      // The package: URI limits the settings screen to this app's
                                      // own entry.
                                      intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                                      startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingType = ACTION_INVALID;
                                      pendingIndex = ACTION_INVALID;
                                      break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(final DialogInterface dialog) {
                                  pendingType = ACTION_INVALID;
                                  pendingIndex = ACTION_INVALID;
                              }
                          });
	}

    /**
     * Sets the playlist's current index first so the row is marked even when nothing can play; the
     * track is fetched through the adapter, and without the service the method stops there.
     * Otherwise it hands the service this playlist, resets the start position, turns off the
     * service's auto-play and sends the play intent with the index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (trackItem == null  ||  audioService == null) {
            return;
        }
        
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
		
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
            .getClass());
        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
        startService(playIntent);
        
        // Clearing the cached title view makes the next setTrackTitle look it up again.
        titleView = null;

        // When not yet bound, binding with the same intent lets onServiceConnected refresh the UI
        // later; an already bound service is reflected immediately.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
            refreshPlayerUi();
		}
	}

    /**
     * Only the three RingtoneManager types have labels; any other value throws, so callers must
     * pass one of those constants.
     */
    private String getRingtoneTypeName(final int type) {
        final int resourceId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        
        final AudioItem trackItem = playlist.getItem(index);
        if (trackItem != null) {
		    menu.setHeaderTitle(trackItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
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
		if (contextShareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
    public final void onItemClick(final int index) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        
        getEventName();
        getString(R.string.Audio460726_activity_title);
    }
    
    /**
     * Returns the stored mode, or OFF when nothing is stored, and null only when no preferences
     * object exists. Enum.valueOf throws if the stored text names no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final Playlist.RepeatMode repeatMode;
    
        final String KEY = "REPEAT_MODE";
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }
    
    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final Playlist.ShuffleMode shuffleMode;
    
        final String KEY = "PLAYLIST_MODE";
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }
    
    /**
     * Order of precedence is stored preference, then playlist, then service, then OFF; whenever
     * preferences are available the stored value or its OFF default is returned and the later
     * fallbacks are not reached.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton == null) {
			return;
		}
		
		final int dimColor;
		switch (shuffleMode) {
		case SEQUENTIAL:
		    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            dimColor = this.dimColor;
            break;
		case SHUFFLE:
            dimColor = accentColor;
            break;
		default:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            dimColor = this.dimColor;
            break;
		}
        
        imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
	}
	
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}
		
        final int dimColor;
		switch (repeatMode) {
		case OFF:
		    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            dimColor = this.dimColor;
			break;
		case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            dimColor = accentColor;
			break;
		case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.
                resolveColor(this, R.attr.colorPrimary));
            dimColor = accentColor;
            break;
		default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            dimColor = this.dimColor;
			break;
		}
        
        imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
	}
	
    /**
     * Pushes the mode to the service and the local playlist, updates the icon, then stores it
     * under the key that loadRepeatMode reads; commit writes synchronously, so an immediate
     * getRepeatMode sees the new value.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
		    audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
		    playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		
		final String KEY = "REPEAT_MODE";
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY, repeatMode.name());
                editor.commit();
            }
        }
		
		if (toastMessage != null && toastMessage.length() > 0) {
		    showToast(toastMessage);
		}
	}
	
    /**
     * Applies the mode to the local playlist and shuffles it when switching on, then to the
     * service's playlist, which is shuffled again only when its order differs from the local
     * list's, so both lists end up in the same order. The mode is stored under the key
     * loadShuffleMode reads.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        Playlist audioServicePlaylist = null;
        
		if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
		}
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
		if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if ( ! audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
		
		updateShuffleIcon(shuffleMode);
		
		final String KEY = "PLAYLIST_MODE";
		final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY, shuffleMode.name());
                editor.commit();
            }
        }
		
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
	}

    private void showToast(final String toastMessage) {
        // Null or empty messages are dropped, which lets callers such as the options menu pass
        // null to change a mode silently.
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener actionListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back-press and outside-touch dismissal, which press neither button.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, actionListener)
            .setNegativeButton(android.R.string.cancel, actionListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * True only when a service is connected and its playlist counts as the same as the one on
     * screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null  &&
               playlist != null  &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private void updatePlayButtons(final boolean playing) {
        // The pause button appears only when playback is running on this screen's playlist; audio
        // from another list still shows the play button.
        final boolean playingPlaylist = playing && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Builds title plus a bracketed list of whichever of artist, album and year are present, then
     * the URI for remote items, and wraps the result in the listening_to format. For example,
     * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)"; with no title
     * only the URI is used.
     */
    private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null  &&  artist.length() > 0);
                final boolean hasAlbum = (album != null  &&  album.length() > 0);
                final boolean hasYear = (year != null  &&  year.length() > 0);
                if (hasArtist  ||  hasAlbum  ||  hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += (", " + album);
                        }
                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                        
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                    
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // No title: fall back to the URL
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
		return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Stores an empty expander-built playlist carrying the current modes in the manager's static
     * slot, then sends EXPAND with the ids of the four track resource arrays and asks for a save
     * afterwards; the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which collapses
     * the progress started here.
     */
    private void expandPlaylist() {
		final Context context = getApplicationContext();
		final Intent expandIntent =
            new Intent("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.action.EXPAND", null, context,
                Audio460726_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460726/playlist_162";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460726_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio460726_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio460726_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio460726_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio460726_track_types);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
            "Audio460726_playlist.json");
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        startProgress();
    }
    
    /**
     * The manager reads the playlist to write from its static slot, so the slot must be set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
		final Context context = this;
        final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.action.SAVE",
            null, context, Audio460726_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460726_playlist.json");
        Audio460726_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Asks the manager for the saved playlist file, accepting it only within the given age; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to a full expansion.
     */
    private void loadPlaylist(final long maxAgeInMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.action.LOAD",
            null, this, Audio460726_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460726_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }
    
    /*
     * Hands a newly loaded or expanded playlist to the audio service, keeping
     * the service's current track selected when it is playing the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            // Both callers pass the playlist field itself, so playlist and newPlaylist are the
            // same object here. If the service's list does not match it and is not the same
            // playlist either, the service is left alone.
            if ( ! audioServicePlaylist.matches(playlist)) {
                if ( ! audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is trusted only when it points at the item actually
                // playing; otherwise the playing item is found in the new list by item and then by
                // URI, and -1 leaves the new list's index unchanged.
                int index = audioServicePlaylist.getCurrentIndex();
                if (index == -1  ||
                    ! AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state before the service receives it.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }
    
    AudioItem                       pendingItem;
    TrackInfoTask                   trackInfoTask;

    volatile String                 lastFailedUrl;

    /**
     * True for any non-null URL other than the last one recorded as failing; for example, with
     * lastFailedUrl null, any real URL returns true.
     */
    private boolean isNewErrorUrl(final String url) {
		if (url != null &&  ! url.equals(lastFailedUrl)) {
			return true;
		}
		return false;
	}
	
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        // Clearing these first means onSaveInstanceState no longer records a fetch in progress
        // once a result exists.
        trackInfoTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            // The dialog work is posted to the handler because the callback that calls this comes
            // from a background info task.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcast = "";
                    // Null metadata, or the value returned by TrackMetadata.empty() compared by
                    // reference, shows the track title alone with no stream block.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream is placed under the track title after two
                        // line breaks.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                            trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                            trackItem.title;
                        // The stream block lists status (online when status is non-zero), current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are cleared here, so those dialog sections stay
                    // hidden unless values were restored from saved state.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewErrorUrl(trackItem.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * with the current playback state, off the main thread. The activity field must be set before
     * execute, and the Boolean result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460726 activity;

        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean itemsChanged = false;
            
            // With no playlist or cache service there is nothing to reconcile and false is
            // returned.
            if (activity.playlist == null  ||  activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    final AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return itemsChanged;
            }
            
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

                final boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, items are compared against
                // AudioItem.empty() and playlistsMatch is false, so the live-state block below is
                // skipped for every track.
                final AudioItem currentItem =
                    playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int trackCount = activity.playlist.size();
                AudioItem item;
                String itemUrl;
                boolean cacheMatches;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;

                // The cancel flag is checked before each track, so onStop's cancel ends the scan
                // between items.
                for (int trackIndex = 0;  trackIndex < trackCount  &&  ! isCancelled();  ++trackIndex) {
                    item = activity.playlist.getItem(trackIndex);
                    if (item == null) {
                       continue;
                    }
                    itemUrl = item.uri;

                    cacheMatches = item.isSameAs(currentItem);
                    if (activity.audioCacheService.hasCacheItem(itemUrl)) {
                        cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                        
                        // A record flagged as downloaded keeps that flag only while caching is on
                        // and its file still exists; otherwise the flag is cleared.
                        if (cacheItem.downloaded) {
                            if (cacheEnabled  &&
                                activity.audioCacheService != null  &&
                                cacheItem.fileName != null  &&  cacheItem.fileName.length() > 0  &&
                                new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).
                                    exists()) {
                                // pinned file exists, that's okay
                            } else {
                                // update state for the pinned file that's gone
                                activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                itemsChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.audioCacheService != null
                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setItemDownloaded(itemUrl, true);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                            }
                            itemsChanged = true;
                        }

                        cacheState = cacheItem.state;
                        // With auto-download on, queued records are queued with the service again,
                        // but only for downloadable tracks that are not live streams.
                        if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING  ||  cacheState == CacheItem.CacheState.STREAMING) {
                            if ( ! playlistsMatch || ! cacheMatches) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }
                    }

                    // The track actually playing from this list gets STREAMING or PLAYING, or
                    // PAUSED when paused; a stopped service leaves its state untouched.
                    if (playlistsMatch  &&  cacheMatches) {
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(itemUrl,
                                activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING);
                            itemsChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            itemsChanged = true;
                        }
                    }
                }
                
            } else {

                // Without an audio service only the file-on-disk checks run and no playback states
                // are written.
                AudioItem item;
                String itemUrl;
                CacheItem cacheItem;

                final int trackCount = activity.playlist.size();
                for (int trackIndex = 0;  trackIndex < trackCount  &&  ! isCancelled();  ++trackIndex) {
                    item = activity.playlist.getItem(trackIndex);
                    if (item == null) {
                        continue;
                    }
                    itemUrl = item.uri;

                    if (activity.audioCacheService.hasCacheItem(itemUrl)) {
                        cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                        if (cacheItem.downloaded) {
                            if ( ! cacheEnabled || activity.audioCacheService == null ||
                               cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                               ! new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                itemsChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.audioCacheService != null
                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                activity.audioCacheService.setItemDownloaded(itemUrl, true);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                            }
                            itemsChanged = true;
                        }
                    }
                }
            }
            
            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean itemsChanged = (Boolean)result;
            // Nothing on screen is touched once the task has been cancelled.
            if (isCancelled()) {
                return;
            }
            
            if (itemsChanged  &&  activity.playlistView != null) {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Drives the player controls from the service's local broadcasts; every broadcast is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( ! isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState
                // constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                case Playing:
                    refreshPlayerUi();

                    updatePlayButtons(true);

                    stopBlink();
                    break;
                // A pause shows the play button and starts blinking the time label until playback
                // resumes or stops.
                case Paused:
                    updatePlayButtons(false);
                    
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayButtons(false);

                    stopBlink();

                    // A stop clears the title unless it already reads "no track".
                    if (statusText != null
                    &&  ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // While preparing, the pause button is shown early so the user can cancel before
                // the audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);

                    stopBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                
                // Every state change redraws the rows so the playing marker follows the service.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                
                String textToUse;
                // An empty text shows "no track"; a non-empty text is blanked while the service is
                // stopped and the title is not "no track", matching what the Stopped case leaves.
                if (text != null && text.length() != 0) {
                    textToUse = text;
                    
                    if (audioService != null
                    &&  audioService.getState() == AudioService.PlaybackState.Stopped
                    &&  statusText != null
                    &&  ! statusText.equals(getString(R.string.no_track))) {
                        textToUse = "";
                    }
                } else {
                    textToUse = getString(R.string.no_track);
                }
                setTrackTitle(textToUse);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                    intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Installs playlists produced by the manager: LOADED and EXPANDED take the manager's current
     * playlist, keep the current shuffle and repeat modes, sync it to the service and redraw.
     * LOADED also saves it and refreshes the player controls, NOT_LOADED falls back to a full
     * expansion, and an expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced: true when the service has no
                // playlist or was on this screen's old one.
                final boolean serviceWasPlayingOurOldPlaylist =
                    audioService != null  &&
                    (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so the new list inherits what the user chose,
                // with the stored preference taking precedence.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio460726_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    savePlaylist();

                    // syncServicePlaylist returns early when the service's list is neither
                    // matching nor the same as the new one, so a service that had no list or was
                    // on the old list is handed the new one here directly.
                    if (serviceWasPlayingOurOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; 
		            }
	            
                    refreshPlayerUi();
                    
                    // After a load the time label blinks again if playback is paused on this list.
                    if (audioService != null  &&  isPlayingPlaylist()  &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceWasPlayingOurOldPlaylist =
                    audioService != null  &&
                    (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist =
                    Audio460726_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
				
                    if (serviceWasPlayingOurOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; 
		            }
                }
				
                // Progress is collapsed even when the manager's slot held no playlist.
                stopProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                    intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on a status string that names no PlaylistStatus
                    // constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
     * Receives the ringtone service's success and error broadcasts; both branches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; PHONE_TYPE_NONE, as on devices
        // without a voice radio, counts as having none.
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(final int index, final int ringtoneType) {
        // The checks run in a fixed order: external storage, playlist, valid index, not a live
        // stream, then telephony for the ringtone type only. Each failure shows a long toast
        // naming the problem and stops.
        if ( ! isStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this,
                getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            return;
        }

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
            return;
        }
        
        // The item, its playlist folder and the RingtoneManager type go to SetRingtoneService,
        // which reports back through the broadcasts SetRingtoneReceiver listens for.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }


	//------------------------------------------------------------------ 
	// Android Activity Callbacks
    
    /*
     * onActivityResult()
     */
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Success is judged by canWriteSettings rather than resultCode; a granted permission
        // resumes the saved request when both saved values are valid, and a refusal clears them.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingType != ACTION_INVALID  &&  pendingIndex != ACTION_INVALID) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = ACTION_INVALID;
                pendingIndex = ACTION_INVALID;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/*
	 * onBackPressed()
	 */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	/*
	 * onClick()
	 */
    @Override
    public void onClick(final View view) {
        // Dispatches by view id; each branch returns, so at most one action runs per click.
        if (view == null) {
            return;
        }
        
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and resumes at the playlist's current
                // index, or at index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(playIntent);
        
                getEventName();
                getString(R.string.Audio460726_activity_title);
            }
            return;
        }
        
        if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        
        if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        
        if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the local selection moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
            return;
        }
        
        if (id == R.id.next) {
            if (isPlayingPlaylist()) {
			    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
            return;
        }
        
        if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, with a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
		
        if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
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

	/*
	 * onContextItemSelected()
	 */
	@Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index and the group id the action, as set by
        // onCreateItemContextMenu; groups that menu does not add, 11 to 19, are handled here as
        // well.
        final int action = item.getItemId();
        if (action == ACTION_INVALID) {
            return super.onContextItemSelected(item);
        }
        
		final int groupId = item.getGroupId();
        switch (groupId) {
        // Track info stores the item and opens the progress dialog; onPrepareDialog starts the
        // fetch that pendingItem describes.
        case 6:
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(action);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            break;
        // Each sound type first checks the system write-settings permission and, if it is missing,
        // goes through the settings screen before the storage permission.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, action);
                } else {
                    requestSettingsPermission(1, action);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, action);
                } else {
                    requestSettingsPermission(2, action);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, action);
                } else {
                    requestSettingsPermission(3, action);
                }
            }
            break;
        // Sharing sends the track's listening text as plain text, falling back to the app name
        // when that text comes out empty.
        case 4:
            if (contextShareEnabled) {
                Intent shareIntent = null;
                
                if (playlist == null) {
                   Toast.makeText(this,
                       getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                } else {
                    final AudioItem trackItem = playlist.getItem(action);
                    if (trackItem != null) {
                        String nowPlaying = buildNowPlayingText(trackItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                                   AppTheme.getAppName(this, themeRes));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                    }
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Pause (16) and stop (17) act only when the row is the current track of the list the
        // service is playing.
        case 16:
            if (audioService != null  && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(action)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
			
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17:
            if (audioService != null  && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(action)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
            break;
        case 18:
        {
            // Restart (18) seeks the current track back to the start, and for any row resets its
            // cached size to 0; the rows are redrawn only when something changed.
            if (audioService != null && playlist != null) {
                boolean changeMade = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(action)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(action), 0);
                    }
                    changeMade = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(action), 0);
                        changeMade = true;
		    	    }
		        }

                if (changeMade) {
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Both group ids play the chosen track.
        case 15:
        case 14:
			playTrack(action);
			getEventName();
			getString(R.string.Audio460726_activity_title);
            break;
        case 11:
        {
            // Download-then-play (11): a play intent for this track and playlist is wrapped in a
            // PendingIntent with a fresh IdGenerator request code, so each one stays distinct
            // rather than replacing an earlier one, and the download is started with it so
            // playback can begin once the file is ready.
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(action);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    final int requestCode = IdGenerator.next();
                    
                    final Playlist playlist = this.playlist;
                    final String title = trackItem.title;
					
                    final Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", action);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                    }
					
				    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio460726_PlaylistManager.getActionPrefix());
					
                    if (title != null && ! title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                    }
					
				    // A second PendingIntent carries the manager's load intent for the saved
				    // playlist file, so the service can bring the playlist back when the activity
				    // is not there.
				    final Intent loadIntent =
					    Audio460726_PlaylistManager.buildLoadIntent(this, "Audio460726_playlist.json");
				    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent autoPlayIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoPlayIntent != null) {
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getString(R.string.Audio460726_activity_title);
				    } else {
                        Toast.makeText(this,
                            getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        
        case 12:
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(action);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					// Queue download (12) applies only to downloadable tracks that are not live
					// streams, using the bound service if there is one, otherwise an intent.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(trackItem.uri);
					} else {
						final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                        startService(intent);
                    }
				}
            }
            break;
        case 13:
            // Cancel (13) needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                final AudioItem trackItem = playlist.getItem(action);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            break;
        case 19:
        {
            if (playlist != null) {
                final AudioItem trackItem = playlist.getItem(action);
                if (trackItem != null) {
                    // Delete (19) also falls back to a DELETE intent when the cache service is not
                    // bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(trackItem.uri);
                    } else {
			            final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
				            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                        startService(intent);
			        }
		        }
            }
            break;
        }
        default:
            // Unknown groups go to the superclass; every group handled above returns true.
            return super.onContextItemSelected(item);
        }
        
		return true;
	}
	
	/*
	 * onCreate()
	 */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
		// Sets up views, restores saved state, chooses how the playlist is obtained, creates both
		// service connections and applies the theme colours; binding itself waits for onStart.
		super.onCreate(savedInstanceState);
        
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460726_activity_title);

        // Inflate the music controls into their placeholder.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // NO_ID leaves the inflated root with the id from the music_controls layout. If
        // inflation yields nothing, the placeholder is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout, and a stub that yields nothing is
            // hidden.
            stub.setInflatedId(View.NO_ID);
            final View actualView = stub.inflate();
            if (actualView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The list view must exist in this layout; it is dereferenced here and in later methods
        // without checks.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		if (themeRes == -1) {
			themeRes = AppTheme.getThemeId(this);
		}
		
		boolean hadTrackInfoShowing = false;
		// hadTrackInfoShowing is true when a dialog was open or a fetch was still pending at
		// recreation, and it changes the playlist load below.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hadTrackInfoShowing = trackInfoShowing || pendingItem != null;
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
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        final Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity, for example on
        // rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayPending = false;
        
        // If the manager is already loading or expanding, no new request is sent; the progress
        // display is restored only for an expansion, and refreshNeeded is recomputed only on a
        // fresh launch because otherwise it was restored above.
        if (Audio460726_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460726_track_types, R.array.Audio460726_track_files);
            }
            if (Audio460726_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio460726_track_types, R.array.Audio460726_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Expandable tracks are loaded from the saved file with a maximum age of 86400000
                // ms (24 hours), or 0 when a track info dialog was open or pending.
                loadPlaylist(trackInfoShowing || hadTrackInfoShowing ? 0 : 86400000L);
            } else {
                // Tracks that need no expansion are built synchronously from the four resource
                // arrays and shown straight away.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460726/playlist_162";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Audio460726_track_files, R.array.Audio460726_track_titles,
                    R.array.Audio460726_track_descriptions, R.array.Audio460726_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }

		// Lets the hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
        		// On connection the service's playback state is shown first, including the
        		// blinking time label if it is paused on this list.
        		audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
			
			    refreshPlayerUi();
				
                if (audioService != null  &&  isPlayingPlaylist()  &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
				}
				
                if (playlist != null  &&  audioService != null) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A non-empty service list that is the same playlist replaces the local one,
                    // so the screen and service share one object and its index; an empty or
                    // missing service list is replaced by the local one instead.
                    if (audioServicePlaylist != null  &&  audioServicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            
                            final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    if (autoPlayTrack >= 0) {
                        // Auto-play of the launch track happens only when the service is stopped,
                        // or paused on another list; either way the request is consumed.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                serviceBound = false;
            }
        };

		cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                // The cache now uses a shared file: the older per-screen file is merged in and
                // deleted, then a sync task reconciles the records with disk and playback.
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;

                final String oldCacheFile = "Audio460726_cache.dat";

				audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeAndDelete(oldCacheFile);
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio460726.this;
                cacheSyncTask.execute();
            }
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                cacheBound = false;
                cacheWorker = null;
            }
        };

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the accent colour from the toolbar theme.
        applyThemeColor(-1);
    }
    
    /*
	 * onCreateDialog()
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
		// Managed dialogs are built once here and refilled in onPrepareDialog each time they are
		// shown.
		final Dialog dialog;
			
		switch(id) {
		case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                })
				.create();
			break;
		case PROGRESS_DIALOG:
            dialog = new ProgressDialog(this);
            
			final ProgressDialog pdialog = (ProgressDialog)dialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and discards the dialog so
            // the next request builds a fresh one.
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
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

    /*
	 * onCreateOptionsMenu()
	 */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share item is pinned to the action bar when sharing is enabled and removed
        // otherwise.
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
        
		// The refresh item is kept only for expandable playlists, and a progress request parked
		// before the menu existed is carried out now.
		if (refreshNeeded) {
		    refreshItem = menu.findItem(R.id.refresh);

		    if (progressActive) {
			    startProgress();
		    }
		} else {
            refreshItem = null;
		
            menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/*
	 * onDestroy()
	 */
	@Override
    public void onDestroy() {
        // Cancels any info fetch so its callback cannot show a dialog on a destroyed activity, and
        // stops the blink timer.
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

	/*
	 * onOptionsItemSelected()
	 */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Repeat items act only when a playlist exists; the shuffle items leave handled false, so
        // the superclass's answer is returned for them.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this,
                getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.share:
            handled = true;
            String nowPlaying = "";
            // Sharing prefers the service's now-playing text plus the URI of a remote item, then
            // the playlist's current item, and finally a line naming the app.
            if (audioService != null  &&  audioService.isPrepared())  {
                final String songTitle = audioService.getNowPlayingText();
                if (songTitle != null  &&  songTitle.length() > 0   &&
                    ! songTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, songTitle);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null  &&  currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null  && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    AppTheme.getAppName(this, themeRes));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;
        case R.id.refresh:
            handled = true;
            // Refresh saves the scroll row first so refreshPlaylistView can return to it after the
            // expansion.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio460726_activity_title);
			break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            break;
        }
		
        return handled || super.onOptionsItemSelected(item);
    }
	
	/*
	 * onPause()
	 */
	@Override
    public void onPause() {
        super.onPause();
		
        // The first fully visible row is saved every time the screen leaves the foreground.
        saveScrollPosition();

        retaining = false;
    }

	/*
	 * onPrepareDialog()
	 */
	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
		// For the track info dialog each of the five sections is shown with its value or hidden
		// together with its heading and divider when empty. The progress dialog starts the
		// matching info fetch for pendingItem.
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case TRACK_INFO_DIALOG:
            // The fields are only written into the view while the dialog is marked as showing and
            // its view exists.
            if ( ! trackInfoShowing  ||  trackInfoView == null) {
                break;
            }
            
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,  trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
			break;
		case PROGRESS_DIALOG:
            final AudioItem trackItem = pendingItem;
            // With no pending item, for example a restored dialog whose fetch was dropped, the
            // dialog is removed on a later pass of the main thread instead of during its own
            // preparation.
            if (trackItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
            final TrackInfoTask.Listener caller = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(final TrackMetadata metadata) {
                    showTrackInfo(trackItem, metadata);
                }
            };
            // Live streams are queried with StreamInfoTask only when their URL is not the last one
            // recorded as failing; otherwise the info is shown at once with empty metadata.
            if (trackItem.type.isLiveStream()) {
                if (isNewErrorUrl(trackItem.uri)) {
                    pendingItem = trackItem;
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(caller);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackItem.uri});
                    return;
                }
                
                showTrackInfo(trackItem, TrackMetadata.empty());
                return;
            }
            pendingItem = trackItem;
            if (trackItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(caller);
                trackInfoTask = assetInfoTask;
                try {
                    final String url = trackItem.uri;
                    // Asset paths are the playlist folder joined with the track URI; for example
                    // folder "Audio460726/playlist_162" and "a.mp3" give
                    // "Audio460726/playlist_162/a.mp3", while an empty folder uses the URI alone.
                    final String folder = playlist != null ? playlist.folder : "Audio460726/playlist_162";
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                                if (isNewErrorUrl(trackItem.uri)) {
                                    showTrackInfo(trackItem, TrackMetadata.empty());
                                } else {
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });
                    }
                    
                    return;
                }
            }
            // Every other track is treated as remote and its URI fetched by RemoteInfoTask.
            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(caller);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{trackItem.uri});
            return;
        default:
            break;
		}
	}
	
	/*
	 * onPrepareOptionsMenu()
	 */
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; any repeat
        // mode other than the two named ones checks "off".
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repetitionSubMenuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    repetitionSubMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repetitionSubMenuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = repeatMenu.findItem(repetitionSubMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}
	
    /*
     * onRequestPermissionsResult()
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // Request codes 1 to 3 are the pendingType values from setRingtoneWithPermission; a grant
        // sets the matching sound for the saved index, and the pending values are cleared in every
        // case.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0  &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0  &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0  &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingType = ACTION_INVALID;
        pendingIndex = ACTION_INVALID;
    }

	/*
	 * onRestart()
	 */
	@Override
    protected void onRestart() {
		super.onRestart();
		
        // After returning to the screen, an expanded status triggers a new expansion and a saved
        // status reloads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus =
                Audio460726_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}
		
	/*
	 * onRestoreInstanceState()
	 */
	@Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * onResume()
	 */
	@Override
    public void onResume() {
		super.onResume();
	}

    /*
     * onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only marks that a non-configuration instance was requested; the superclass supplies the
        // object.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
	/*
	 * onSaveInstanceState()
	 */
	@Override
    public void onSaveInstanceState(final Bundle outState) {
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The dialog's scroll offset is captured only while it is showing, otherwise the last
		// stored offset is written.
		if (trackInfoShowing && trackInfoView != null) {
			View tempView = trackInfoView.findViewById(R.id.scrollview);
			if (tempView != null) {
				trackInfoScrollY = tempView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
	}

    /*
     * onStart()
     */
    @Override
    public void onStart() {
        // Binds both services and registers the three receivers once per start; the refresh at the
        // end shows the reset controls until the audio connection calls back.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if ( ! serviceBound && ! bindRequested) {
            bindRequested = true;
            final Intent playIntent =
                new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound inside the same guard as the audio service, so the pair
            // of unbinds in onStop matches.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			// The default category is added to each filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
		}
		
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
		
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460726.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        refreshPlayerUi();
    }

    /*
	 * onStop()
	 */
    @Override
    public void onStop() {
        // Expandable playlists are saved unless the manager is already saving or expanding; then
        // the sync task is cancelled, both services unbound, the receivers unregistered and the
        // cached views dropped.
        super.onStop();
        
        if (playlistExpandable  &&
            ! Audio460726_PlaylistManager.isSavingOrExpanding(this)) {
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
		
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    /*
     * onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call through to the superclass.
    }

    /* 
	 * Preferences
	 */
	private SharedPreferences getPrefs() {
		// This named file holds the shuffle and repeat modes, kept apart from the activity-private
		// file getPreferences uses for scroll state.
		return getSharedPreferences(
		    "com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}
    
    /* 
	 * Scroll Position Restore
	 */
	private void restoreScrollPosition() {
		// Uses the activity-private preferences; with nothing saved it scrolls to row 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
    /**
     * Besides the scroll row, also records the playlist's player state and current index in the
     * same file.
     */
    private void saveScrollPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, 0 is stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
			    final SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null) {
				    editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
    
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Write-settings permission is checked at runtime only from API 23 (M); earlier versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

}
