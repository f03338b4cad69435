/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a bar of play, pause, previous, next,
 * shuffle and repeat controls, and a seek bar, all driving a bound AudioService and
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Audio460641_PlaylistManager. That manager's answer comes back as a local broadcast, which
 * PlaylistManagerReceiver turns into a new playlist handed to both the adapter and the audio
 * service. Binding and receiver registration happen in onStart and are undone in onStop, so all
 * service-driven UI updates happen only between those calls. Shuffle and repeat modes persist in
 * shared preferences. A track's context menu opens track-info dialogs, sets a track as a ringtone
 * after permission prompts, shares text, and drives cache actions.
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

public class Audio460641 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * -1 means "not yet resolved". onCreate fills it from AppTheme, and the share paths pass it to
     * AppTheme.getAppName for the fallback share text.
     */
    int toolbarThemeId = -1;

    /**
     * Obtained in onCreate. Every receiver below is registered and unregistered through this same
     * manager, so only local broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The sync task started when the cache service connects. onStop cancels it and drops the
     * reference, so at most one stored task is live per start/stop cycle.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager service rather than built inline. It decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh-progress request made before the refresh menu item exists.
     * onCreateOptionsMenu replays it, and the value is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * When true, the first track starts once both the playlist and the bound service are
     * available. It is cleared after the attempt so the start happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Only non-null while the options menu keeps the refresh entry. toggleRefreshProgress and
     * stopRefreshProgress expand and collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;

    // Pending state for asking permission to write to files (for ringtone)
    private int pendingPermissionType = -1;
    /**
     * Both pending fields hold -1 when nothing is pending. pendingPermissionType holds a
     * MENU_GROUP_* value, which is also used as the runtime permission request code, so
     * onRequestPermissionsResult can tell which media type the grant was for.
     */
    private int pendingTrackIndex = -1;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000. Passed to the playlist manager as the maximum age for the
     * saved playlist file on a normal load.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * The preference value always wins. Because loadRepeatMode returns OFF when the key is missing
     * and null only when getPrefs returns null, the playlist, service and OFF fallbacks below are
     * reached only in that null-preferences case.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
        }
    	return repeatMode;
    }
    
    /**
     * Same precedence as getRepeatMode. Preferences first; then the playlist, the service, and
     * SEQUENTIAL only when loadShuffleMode yields null because no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
    	return shuffleMode;
    }
    
    /**
     * Named preferences file, shared by every instance, that holds REPEAT_MODE and PLAYLIST_MODE.
     * It is separate from getPreferences(MODE_PRIVATE), the activity-only file that stores the
     * list scroll index.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
    	SharedPreferences prefs = getPrefs();
		// A stored string that is not the name of a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException. The stored value comes only from setShuffleMode, which writes
		// mode.name().
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
    	SharedPreferences prefs = getPrefs();
    	// As with shuffle, the stored text must be a RepeatMode constant name or valueOf throws.
    	// setRepeatMode is the only writer and uses mode.name().
    	return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    
    /**
     * Reads the index saved by saveListScroll, defaulting to 0. refreshPlaylistView calls this
     * after the adapter has the current playlist, so the position applies to the rows that are
     * actually shown.
     */
    private void restoreListScroll() {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
	    	int listIndex = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
    	}
    }
    
    private void saveListScroll() {
    	if (layoutManager != null) {
            // Returns -1 (RecyclerView.NO_POSITION) when no row is fully visible, for example on
            // an empty list or when one row is taller than the screen. That case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null)
    		{
    			SharedPreferences.Editor ed = prefs.edit();
    			if (ed != null)
    			{
    				ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current index are written alongside the scroll
                        // index in the same commit.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
    				// commit writes synchronously. Because onPause calls this, the values are on
    				// disk before the activity can be stopped.
    				ed.commit();
    			}
    		}
    	}
    }

    /**
     * The gate for almost every control update. It is true only when the service is bound, this
     * activity has a playlist, and the service's playlist is the same playlist as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions have no separate
     * write-settings grant, so the method reports true and the flow goes straight to the storage
     * permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts from true so a missing TelephonyManager counts as voice capable. Only an explicit
     * PHONE_TYPE_NONE, as on Wi-Fi-only devices, yields false, which hides the ringtone menu entry
     * and blocks setAsMedia for ringtones.
     */
    private boolean hasPhoneService() {
        boolean isVoiceCapable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            isVoiceCapable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isVoiceCapable;
    }

	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this activity consults the same gate object.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    @Override
	protected final boolean shouldShowAds() {
    	// Ads are shown only when the shared gate allows them for this activity.
    	return Audio460641.adGate.isAllowed(this, "none");
    }

    @Override
	protected final String getActivityType() {
        return "Audio";
    }

    @Override
	protected final String getActivityTitle() {
        return getString(R.string.Audio460641_activity_title);
    }

    @Override
	public final String[] getActivityClasses() {
        // The class list comes straight from a string-array resource, so changing it needs no code
        // change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        // Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) or any other
        // state makes setAsMedia show its no-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

	/**
	 * Tint for controls in their "on" state. applyThemeColors overwrites it from the theme or from
	 * an explicit foreground color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their "off" state. It equals activeColor
	 * unless the toolbar theme supplies a secondary color.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
	 * bindService is called. Checking both keeps onStart and playTrack from binding twice while a
	 * bind is still pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
    private boolean cacheBound;
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved and restored across recreation.
	 * Several paths compare it with the no_track placeholder to decide whether the title may be
	 * overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Looked up lazily, by updatePlayPauseButtons or onCreate, and then kept.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags choose which context-menu entries appear and whether the share toolbar action is
	 * pinned or removed. onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Holds the last explicit background color applied to the controls bar.
     */
    private int controlsBgColor;

    @Override
	protected final void applyColors(int bgColor, int fgColor) {
        // 0xffffffff acts as "no override" for both colors. With that background the bar keeps its
        // layout color; with that foreground, applyThemeColors derives colors from the toolbar
        // theme.
        if (bgColor != 0xffffffff) {
            controlsBgColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBgColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Chooses active and inactive tints, then applies them with SRC_IN to every control image and
     * label in the bar that exists.
     */
    private void applyThemeColors(int fgColor)
    {
    	// With the sentinel foreground, the text color of the toolbar-themed context is used when
    	// a toolbar_theme attribute is present. Otherwise activeColor keeps its current value.
    	if (fgColor == 0xffffffff)
    		activeColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme) != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme))) : activeColor;
    	else
    		activeColor = fgColor;
		// The inactive tint defaults to the active one, so without a toolbar theme the shuffle and
		// repeat indicators look the same when on and off. Only the drawable swap in
		// updateRepeatIcon then tells ONE_TRACK apart.
		inactiveColor = activeColor;
		if (ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme) != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)), activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
    }

    @Override
	protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
		
	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		// The base reload runs first, then the content banner in this layout is loaded again.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * The three label views are looked up lazily by the set*Text and setTrackTitle helpers. onStop
     * nulls trackTitleView, and playTrack nulls it too, so the next write finds the view again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Re-fetched on each updatePlaybackControls call, and nulled in onStop.
     */
    private SeekBar seekBar;
	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy. It may still be set
	 * after a disconnect or unbind, so code that needs a live connection also checks serviceBound
	 * or isPlayingThisPlaylist.
	 */
	private AudioService audioService;
    /**
     * Set when the cache service connects. Context-menu cache actions call it directly when
     * present and fall back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private PlaylistLoader cacheObserver;
    /**
     * This may end up as the very same object the audio service holds, after onServiceConnected
     * adopts the service's equivalent list or the activity hands its own list over. Changes to the
     * current index or modes are then seen by both sides.
     */
    private Playlist playlist;
    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;

    /**
     * Once the audio service connects, it refreshes the controls, then reconciles the activity's
     * playlist with the service's and honors any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder is a ServiceBinder whose serviceRef points at the AudioService
            // instance. Any other binder type throws ClassCastException here.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        	serviceBound = true;

            // Controls are refreshed first, so the seek bar, times and buttons reflect the service
            // before the blink and playlist checks below.
            updatePlaybackControls();
			
		    // If paused on this playlist, start time blinking
			if (audioService != null) {
				// A paused state on this playlist is signalled by blinking the current time label.
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			
			// If the service already holds an equivalent non-empty playlist, its instance is
			// adopted so index and state are shared. If the service has no playlist or an empty
			// one, ours is handed over. A non-empty but different service playlist is left alone,
			// and the service keeps playing it.
			if (playlist != null && audioService != null)
			{
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If our playlist is equivalent, use the service's
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and autoplay off are reset on each playlist handoff to
                        // the service in this file.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
				}
				else
				{
					// Service doesn't have a playlist, set this one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

                // An intent-requested track plays only if the service is stopped, or paused on a
                // different playlist. Anything playing, or a pause on this playlist, is left
                // alone. Either way the index is cleared so the request fires at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Start from the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
			}
			
			// Icons are refreshed here because, once the service is known, getShuffleMode and
			// getRepeatMode may fall back to it.
			updateShuffleIcon(getShuffleMode());
    		updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared. audioService keeps its reference until onDestroy.
        	serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it switches the cache file, calls mergeAndDelete with this
     * activity's cache file name, and starts a CacheSyncTask that reconciles the cache records
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460641_cache.dat");
            // A new task is created on each connection. The task reads the activity's playlist and
            // services from its background thread through the activity field set here.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460641.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The observer reference is dropped only when the cache service disconnects.
            cacheObserver = null;
        }
    };

	/**
	 * Updates the seek bar and current-time label once, then reposts itself every 1000 ms while
	 * the service reports playing. The chain ends by itself at the first run after playback stops.
	 * updatePlaybackControls starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int time = audioService.getCurrentPosition();
				// -1 means the service has no position, and the label then reads 0:00 instead of a
				// formatted time.
				if (time != -1) {
					seekBar.setProgress(time);

                    setCurrentTimeText(TimeFormatter.format(time));
				}
				else
				{
					// Position is not available
					seekBar.setProgress(time);

                    setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Posting through the seek bar ties each tick to the view's message queue.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The track-info fields hold what the info dialog shows. onSaveInstanceState stores them and
	 * onCreate restores them, so a dialog open during recreation is rebuilt with the same text and
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Non-null means the progress dialog's lookup is
	 * pending. It is saved as a Parcelable so the lookup restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * Compared with stream URLs by isNewHtml. It is restored from and saved to the instance state
	 * under the same key.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment showTrackInfo posts the dialog until either dismissal path clears it.
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

    /**
     * With a refresh item, expands its action view to show progress and clears the pending flag.
     * Without one, it records the request so onCreateOptionsMenu can replay it once the item
     * exists.
     */
    private void toggleRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always clears the pending flag so a later
     * menu creation does not restart progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When this
     * playlist is not the service's, everything resets to a "no track" state.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Covers both an unbound service and a service playing some other playlist.
            if (audioService == null || !isPlayingThisPlaylist()) {
                // If there is no service or a current track, inhibit the seekbar and make sure button is in "play" state
			    seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();
				
				// Clear any highlighting
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	        } else {
				seekBar.setEnabled(true);
				
				// Duration and position are read only once the service reports a prepared player.
				// Until then the bar is enabled but left at 0.
				if (audioService.isPrepared()) {
					// The seek bar range becomes the track duration, so progress values and seekTo
					// positions use the same units as getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
					
					// When both the title view and a status exist, the title is replaced only if
					// it still shows the no_track placeholder, so an error or stream text already
					// shown stays. With no view yet, or no status, the title is always set.
					if (trackTitleView != null && statusText != null) {
						if (statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
					} else {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int time = audioService.getCurrentPosition();

					if (time != -1) {
						seekBar.setProgress(time);

                        setCurrentTimeText(TimeFormatter.format(time));
					}
					else {
						seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
					}
					
					time = audioService.getDuration();
					// A -1 duration shows 0:00 as the total instead of a formatted time.
					if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
					}
					else {
                        setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress chain.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is set on each call, replacing the previous one. Only user drags
				// act: the service seeks only when this playlist is current, but the time label
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						public void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromUser) {
							if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onStopTrackingTouch(SeekBar seekBar) {	
						}
					});
					
				// The final button state comes from the service's playing flag.
				// updatePlayPauseButtons then also requires this playlist to be current.
				updatePlayPauseButtons(audioService.isPlaying());
	        }
        }
    }

    // Shows the pause button only while this playlist is playing
    private void updatePlayPauseButtons(boolean playing) {
        // Example: if the service is playing another playlist, playing is true but
        // isPlayingThisPlaylist is false, so the play button stays visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setLoadedPlaylist, and the intent
        // carries only the SAVE action and the file name.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.action.SAVE", null, this, Audio460641_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460641_playlist.json");
		Audio460641_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void stopTimeBlink() {
		// Stops the blinker and forces the time label visible, since a blink may have left it
		// INVISIBLE. Nothing happens if either object is missing.
		if (titleBlinker != null &&	currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * Formats "title (album, artist, year)" using only the non-empty parts, and appends the URI
	 * for remote items. Example: title "Song", empty album, artist "Band", year "1999", local item
	 * gives "Song (Band, 1999)". An item with no title uses its URI alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String sn = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The year field fills the last part of the parenthesized suffix.
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                boolean hasAlbumOrArtist = hasAlbum || hasArtist;
                sn = title;
                if (hasAlbumOrArtist || hasShoutcast) {
                    sn += " (";
                    if (hasAlbum) {
                        sn += album;
                        if (hasArtist) {
                            sn += ", " + artist;
                        }
                        if (hasShoutcast) {
                            sn += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        sn += artist;
                        if (hasShoutcast) {
                            sn += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        sn += shoutcast;
                    }
                    sn += ")";
                }
                if (item.isRemote()) {
                    // The space separator is added only when text already precedes the URI.
                    if (sn.length() > 0) {
                        sn += " ";
                    }
                    sn += item.uri;
                }
            } else {
                String siteStream = item.uri;
                if (siteStream != null && siteStream.length() > 0) {
                    sn = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, even for a null item,
        // where the argument is empty.
        return getString(R.string.listening_to, sn);
    }

    /**
     * Loading is asynchronous. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.action.LOAD", null, this, Audio460641_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460641_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Clears the in-flight lookup at once, then on the main thread closes the progress dialog,
     * fills the dialog fields from the item and the fetched metadata, and shows the info dialog.
     * It may be called from a task callback, so all view work goes through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the shared empty instance, compared by identity, counts as
                    // "no metadata". Only the item title is shown and the stream status section
                    // stays hidden.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            // The song title is appended after two line separators. Example:
                            // "Station" plus song "Tune" becomes "Station", a blank line, then
                            // "Tune".
                            trackInfoTitle += eol + eol + info.getSongTitle();
                        }
                        // A non-zero status is shown as online, zero as offline. The listener,
                        // peak, max and bitrate lines follow, each on a new line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Album, artist and year are always blanked here, so onPrepareDialog hides
                    // those sections for every lookup made through this path.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh lookup always opens the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Ids for the managed-dialog API. showDialog creates each once through onCreateDialog and
	 * calls onPrepareDialog before every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both the OK button and a cancel clear the flag, so a later
							// recreation does not reopen the dialog.
							showingTrackInfo = false;
						}
				    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
                    .create();
				
			case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
                
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog) {
				        	// removeDialog drops the cached instance, so the next showDialog
				        	// rebuilds the dialog and runs onPrepareDialog, which starts a new
				        	// lookup.
				        	if (infoTask != null) { 
				            	infoTask.cancel(true);
				            	infoTask = null;
				            	pendingTrackItem = null;
					            removeDialog(DIALOG_GETTING_TRACK_INFO);
				        	}
						}
					});

                return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text of each section are shown or hidden together. A
                // missing view in the layout is skipped without error.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has been laid out.
                        // Otherwise the ScrollView would not yet have content to scroll.
                        final View fview = trackInfoView;
                        final ScrollView scrollView = (ScrollView)fview.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                               public void run() {
                                   scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
			}
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The pending item was set by the context menu or restored from the instance state.
			// Without it the progress dialog has nothing to wait for.
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
                // Live streams are queried only while their URL differs from lastBadHtml. An equal
                // URL skips the network query and shows the dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            // Anonymous classes cannot declare constructors, so init stores the
                            // stream URL and returns this for chaining.
                            String url;

                            public TrackInfoTask.Listener init(String streamUrl) {
                                url = streamUrl;
                                return this;
                            }

                            @Override
                            public void onTrackInfo(final TrackMetadata info) {
                                // If the URL is still new, the full dialog is shown. Otherwise
                                // only the stream heading's text is set to the online or offline
                                // string.
                                if (isNewHtml(url)) {
                                    // Show the dialog
                                    showTrackInfo(item, info);
                                } else {
                                    // Assume we're already showing it, just update the status
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                TextView view = (TextView) trackInfoView.findViewById(R.id.shoutcast_heading);
                                                if (view != null) {
                                                    view.setText(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }.init(item.uri);
                        infoTask = new StreamInfoTask(infoListener);
                        ((StreamInfoTask)infoTask).execute(item.uri);
                    }
                    else
                    {
                    	showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata track) {
                            showTrackInfo(item, track);
                        }
                    };
                    // Asset items are opened from the APK. The path is prefixed with the playlist
                    // folder, or with the default folder name when there is no playlist, and an
                    // empty folder leaves the path unchanged.
                    if (item.isAsset()) {
                        infoTask = new AssetInfoTask(taskListener);
						
						try {
                            String path = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Audio460641/playlist_82";
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
						
							((AssetInfoTask)infoTask).execute(getAssets().openFd(path));
						}
						catch (IOException ex) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog shows empty metadata rather than leaving the progress dialog
                            // open.
                            ex.printStackTrace();
							infoTask = null;
				            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
						}
                    } else {
                        // Every other non-stream item goes to RemoteInfoTask with its URI.
                        infoTask = new RemoteInfoTask(taskListener);
                        ((RemoteInfoTask)infoTask).execute(item.uri);
                    }
                }
			} else if (handler != null) {
                // Nothing to look up, close the progress dialog
                handler.post(new Runnable() {
                    // Closes the progress dialog on the next main-loop turn when no item is
                    // pending.
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
		}
    }

    // Returns true when the passed-in HTML differs from the last bad HTML received.
    private boolean isNewHtml(String html) {
        // A null URL is never new. While lastBadHtml is null, every non-null URL counts as new.
        return html != null && !html.equals(lastBadHtml);
    }
	
	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Handles a click on a playlist item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row no longer bound,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio460641_activity_title);
    }


    /**
     * Created during construction on the main thread, so everything posted to it runs on the UI
     * thread, including posts from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Builds the context menu for a playlist item.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
		    AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the item exists. The header then falls
                // back to a generic title.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a voice-capable device. The other entries
            // need only their flags.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareContextEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
		}
	}

    /**
     * Read from the launch intent's "AutoPlayTrack" extra only on a fresh start. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service uses it,
     * then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460641_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it, instead of
            // replacing it with a stub-supplied id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

    	ImageButton prev = (ImageButton)findViewById(R.id.prev);
    	if (prev != null) {
    		prev.setOnClickListener(this);
    	}

    	ImageButton next = (ImageButton)findViewById(R.id.next);
    	if (next != null) {
    		next.setOnClickListener(this);
    	}

    	ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffle != null) {
    		shuffle.setOnClickListener(this);
    	}

    	ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (repeat != null) {
    		repeat.setOnClickListener(this);
    	}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Items will not change size of recycler view
        layoutManager = new LinearLayoutManager(this);
        // The list needs its layout manager before any adapter is set. restoreListScroll and
        // saveListScroll also use it directly.
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeId == -1) {
            toolbarThemeId = AppTheme.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restored before the playlist is requested, because the dialog state decides which
            // maximum age loadPlaylist uses.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a track-info lookup was in progress when the activity
            // was destroyed. Showing the progress dialog again restarts it in onPrepareDialog.
            gettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status goes straight to the title, so the label survives rotation
			// before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            // These three flags restore the refresh-menu state, so a refresh that was running when
            // the activity was recreated shows progress again once the menu exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and the
        // pending broadcast delivers the result. On a fresh start the expandable flag is still
        // computed so the refresh item appears.
        if (Audio460641_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460641_track_types, R.array.Audio460641_track_files);
    			needRefreshAction = playlistExpandable;
            }
            if (Audio460641_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the refresh spinner, or queues it until the menu
                // exists.
                toggleRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460641_track_types, R.array.Audio460641_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved file up to one day old. When a dialog is showing
                // or a lookup is pending, a maximum age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.name = "Audio460641/playlist_82";

                // A non-expandable playlist is built at once from the four parallel resource
                // arrays. Shuffle and repeat come from preferences, and the owner class name
                // identifies this activity.
                pl = pl.addTracks(this, R.array.Audio460641_track_files, R.array.Audio460641_track_titles, R.array.Audio460641_track_descriptions, R.array.Audio460641_track_types);
                pl.source = Playlist.PlaylistSource.AUTOMATIC;
                pl.shuffleMode = getShuffleMode();
                pl.repeatMode = getRepeatMode();
                pl.ownerClassName = getClass().getName();

                playlist = pl.build();

                // The list appears at once. The service is usually not bound yet, so autoplay is
                // left to onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set up content ad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Capture the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the rotation seen when the activity was created.
            lastRotation = display.getRotation();
        }

		// The sentinel makes the first tint come from the toolbar theme.
		applyThemeColors(0xffffffff);
	}

    /**
     * Tracks what the next tick should do: false makes the label invisible, true makes it visible,
     * and each tick flips it.
     */
    private boolean titleBlinkOn = false;
	/**
	 * Each tick toggles the current-time label's visibility, producing the blink shown while
	 * playback on this playlist is paused. stopTimeBlink stops it and forces the label visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						if (titleBlinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);				
						}
						else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
				
						titleBlinkOn = !titleBlinkOn;
					}
				}
			});

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem checkedSubItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedSubItem != null)
				{
					checkedSubItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int checkedMenuId = R.id.repeat_mode_off;
				// The default label shares the OFF branch, so an unexpected value shows repeat as
				// off.
				switch (getRepeatMode())
				{
					default:
					case OFF:
						checkedMenuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedMenuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedSubItem = subMenu.findItem(checkedMenuId);
				if (checkedSubItem != null)
				{
					checkedSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
                // The same item is pinned twice and given the share icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
			if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        }
        else {
        	menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested earlier is replayed now that the item exists.
            if (refreshInProgress) {
                toggleRefreshProgress();
            }
        } else {
            // Cleared before removal so the progress helpers never touch an item that is no longer
            // in the menu.
            refreshMenuItem = null;    // Might not be created yet
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	switch (item.getItemId())
    	{
    		case R.id.stop:
    			handled = true;
    			if (audioService != null) {
		        	// Stop is sent as a service intent with the service's own action string and
		        	// class, not as a direct call.
		        	Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
    			}
    			break;

    		case R.id.share:
    			{
                    // Share text comes first from the service's now-playing text when the service
                    // is prepared, otherwise from our current item through buildNowPlayingText,
                    // and finally from the app name.
                    String nowPlaying = "";
			        if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
			        
				        // Add the URL if there is one
				        AudioItem now_playing = audioService.getCurrentItem();
				        if (now_playing != null && now_playing.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += now_playing.uri;
                        }
			        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarThemeId));
                    }

			        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			        shareIntent.setType("text/plain");
			        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			        startActivity(shareIntent);
			    }
    			handled = true;
			    break;

    		case R.id.refresh:
				// The scroll position is saved first, because the expanded playlist's arrival
				// calls refreshPlaylistView, which restores it.
				saveListScroll();
    			expandPlaylist();

				getAnalyticsEventName();
				getString(R.string.Audio460641_activity_title);
    			handled = true;
			    break;
                
    		case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			break;

    		case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			break;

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

            case R.id.goto_current_track:
                // This entry only ever shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
    	}
    	
    	return handled || super.onOptionsItemSelected(item);
    }

    // Called from the item context menu.
    private void ringtone(int trackIndex)
    {
        // Setting any media type is a two-stage grant. Write-settings access comes first, through
        // the system screen if needed, then the storage permission in requestRingtonePermission.
        if (canWriteSettings()) {
            requestRingtonePermission(MENU_GROUP_RINGTONE, trackIndex);
        } else {
            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
        }
    }

    private void notification(int trackIndex)
    {
        // Same two-stage permission flow as ringtone, for the notification sound.
        if (canWriteSettings()) {
            requestRingtonePermission(MENU_GROUP_NOTIFICATION, trackIndex);
        } else {
            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackIndex);
        }
    }

    private void alarm(int trackIndex)
    {
        // Same two-stage permission flow, for the alarm sound.
        if (canWriteSettings()) {
            requestRingtonePermission(MENU_GROUP_ALARM, trackIndex);
        } else {
            requestWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
        }
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, with a rationale
     * dialog when Android says one is due, or acts at once when already granted. The MENU_GROUP
     * value is the request code, so the result is routed back by type.
     */
    private void requestRingtonePermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user accepts. Declining
            // or cancelling clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460641.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
        } else {
            // Permission already granted, set as ringtone/alarm/notification now
            switch (permissionType) {
                case MENU_GROUP_RINGTONE:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a
     * voice-capable device for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsMedia(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The answer comes back through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        // The parameters shadow the fields of the same names, so the fields are written through
        // this and, inside the listeners, through Audio460641.this.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;
                    default:
                        Audio460641.this.pendingPermissionType = -1;
                        Audio460641.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio460641.this.pendingPermissionType = -1;
                Audio460641.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons. It tells them apart by which, BUTTON_POSITIVE versus
     * the negative value, while the back key or an outside touch reaches onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onAccept, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onAccept)
            .setNegativeButton(android.R.string.cancel, onAccept)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // The grant is read from canWriteSettings, not resultCode. If it is now allowed and a
        // request is pending, the storage-permission stage runs next; otherwise the pending state
        // is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
        	
        	if (isPlayingThisPlaylist()) {
	            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
		        	String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
		        	intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
		        	
		        	// Enum.valueOf throws for a missing (null) or unknown state name, so the
		        	// service must always send a PlaybackState name in this extra.
		        	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
		        	switch (state) {
                        case Playing: {
                            // The full refresh also restarts the once-a-second progress chain for
                            // the new playing state.
                            updatePlaybackControls();
		        			
		        			updatePlayPauseButtons(true); // Show only the "pause" button since we're playing

		        			stopTimeBlink();
		        			
		  					break;
		        		}
		        		
		        		case Paused:
		        			updatePlayPauseButtons(false); // Show only the "play" button since we're paused
		        			
		        			// Start time blinking
		        			if (titleBlinker != null) {
		        				titleBlinker.start();
		        			}
		        			
		        			break;
		        			
		        		// Preparing counts as playing for the buttons, so the user can pause while
		        		// buffering. Position and time reset to zero for the new track.
		        		case Preparing:
		        			if (audioService != null) {
			        			setTrackTitle(audioService.getNowPlayingText());
		        			}
		        			
		        			updatePlayPauseButtons(true); // Show only the "pause" button since we're playing
		        			stopTimeBlink();
		        			
       						if (seekBar != null) {
		        				seekBar.setProgress(0);
		        			}

                            setCurrentTimeText("0:00");
		        			
		        			break;
		        			
		        		case Stopped:
		        			if (seekBar == null) {
		                    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		        			}
		        			if (seekBar != null) {
		        				seekBar.setProgress(0);
		        			}

                            setCurrentTimeText("0:00");
		        			
		        			updatePlayPauseButtons(false); // Show only the "play" button since we're stopped
		        			stopTimeBlink();

		        			// A stopped service clears the title unless it already shows the
		        			// no_track placeholder.
		        			if (statusText != null && !statusText.equals(getString(R.string.no_track)))  {
                                setTrackTitle("");
		        			}
		        			
		        			break;

		        		default:
		        			break;
		        	}
		        	
		        	// Update the adapter
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

	            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
	            		// A missing position extra is read as 0.
	            		int time = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(time);

                        setCurrentTimeText(TimeFormatter.format(time));
	            	}
	            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        		String newStatus = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
	        		
                    // Empty or missing text shows the placeholder. While the service is stopped,
                    // non-empty text is dropped and the title cleared instead, unless the title
                    // already shows the placeholder.
                    if (newStatus == null || newStatus.length() == 0) {
                        newStatus = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))  {
                                    setTrackTitle("");
                                    return;
                                }
                            }
                    }

                    setTrackTitle(newStatus);
	        	} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
	            	
	            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
	            	// An error broadcast without a message leaves the title unchanged.
	            	String newStatus = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
	            	
	            	if (newStatus != null) {
                        setTrackTitle(newStatus);
	            	}
	            }
        	}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or was playing our old one, and only then is the service switched to
                // the new playlist below.
                boolean wasPlayingAPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460641_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The current preference modes are carried onto the loaded playlist, so the
					// saved file's modes never override the user's latest choice.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    // Sync the loaded playlist with the service's playback state
                    syncPlaylistWithService(playlist);

                    // Create and update the adapter
                    refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
                    // Only a loaded playlist is saved here. After an expansion, saving relies on
                    // the SAVE_AFTER_EXPANDING extra set by expandPlaylist.
                    savePlaylist();

					// Make sure what is playing is always what's shown in the now-playing bar
					if (wasPlayingAPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

					// Update playback controls
	    			updatePlaybackControls();

	    			// If paused on this playlist, start time blinking
	    			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
	    				if (titleBlinker != null) {
	    					titleBlinker.start();
	    				}
	    			}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingAPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460641_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    // Sync the expanded playlist with the service's playback state
                    syncPlaylistWithService(playlist);

                    // Create and update the adapter
                    refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Make sure what is playing is always what's shown in the now-playing bar
					if (wasPlayingAPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
				}

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
		}
	}

    /**
     * Creates the adapter once with this activity as both listeners and the row layout, and later
     * only swaps its playlist. It then restores the scroll and runs any pending autoplay when both
     * playlist and service are present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio460641.this, this, this, playlist, R.layout.audio_list_row_audio460641);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Track requested by the launching intent
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or (paused and not this
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // Without an autoplay request there is nothing to start. autoPlayPending is
                    // already false on this path.
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    // Start from the first track
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Brings the given playlist's current track and state in line with the service's playlist, then hands it to the service.
    private void syncPlaylistWithService(Playlist ioPlaylist) {
        // If the service has no playlist, ours is handed over as is. If its playlist matches, only
        // the player state is copied before the handover. If it differs and is not the same
        // playlist, nothing changes and the service keeps its own. Otherwise the current index is
        // re-derived from the service's current item.
        if (audioService != null && ioPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers in this file pass the playlist field, so the field and ioPlaylist
                // are the same object here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(ioPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise that item is searched for in our playlist, first as
                    // an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the service's current item in this playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = ioPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = ioPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays invalid, such as -1 when the item is absent from our
                    // playlist, leaves our current index unchanged.
                    if (ioPlaylist.isValidIndex(index)) {
                        ioPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show playing or paused
                // correctly.
                ioPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(ioPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Values 1 to 3 also serve as runtime-permission request codes, so they must not clash with
     * request codes the base class handles in its own onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_UNCACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_LISTEN = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR_SIZES = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	int menuItemId = item.getItemId();
        
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId())
        {
			case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(menuItemId);
                    if (menuItem != null) {
                        // The progress dialog's onPrepareDialog reads this to start the lookup.
                        pendingTrackItem = menuItem; // Used by track info created dialog
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
				return true;
			}

			// Downloads the track, then plays it. A PendingIntent for the AudioService PLAY
			// action, carrying the track index, playlist id, manager prefix, title and a nested
			// playlist-load PendingIntent, goes either to the bound cache service or in a DOWNLOAD
			// intent.
			case MENU_GROUP_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(menuItemId);
                    if (menuItem != null) {
                        // Streams can't be cached
                        if (menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, because Android treats
                            // PendingIntents whose intents differ only in extras as the same one.
                            // Without distinct codes a later request could reuse an earlier one's
                            // extras.
                            int pendingActionId = IdGenerator.next();

                            // Create the intent to start the service
                            final Playlist fPlaylist = playlist;
                            final String fTitle = menuItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", menuItemId);
                            autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

                            if (fPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", fPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460641_PlaylistManager.getActionPrefix());

                            if (fTitle != null && !fTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", fTitle);
                            }

                            // The nested load intent lets the play request reload this activity's
                            // saved playlist file.
                            Intent loadIntent = Audio460641_PlaylistManager.createLoadIntent(this, "Audio460641_playlist.json");
                            int loadIntentId = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
                            autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, pendingActionId, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(menuItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", menuItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getString(R.string.Audio460641_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
				return true;
			}

			case MENU_GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
                    ringtone(menuItemId);
                }
				return true;
			}

            case MENU_GROUP_NOTIFICATION: {
				if (notificationMenuEnabled) {
                    notification(menuItemId);
                }
				return true;
			}

			case MENU_GROUP_ALARM: {
				if (alarmMenuEnabled) {
                    alarm(menuItemId);
                }
				return true;
			}

			case MENU_GROUP_SHARE: {
				if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(menuItemId);
                        if (menuItem != null) {
                            // The shared text for a track comes from buildNowPlayingText, with the
                            // app name only if that text is empty.
                            String nowPlaying = buildNowPlayingText(menuItem);

			                if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, toolbarThemeId));
                            }

			                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			                shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
			}
			
			case MENU_GROUP_CACHE: {
	        	if (playlist != null) {
	        		AudioItem menuItem = playlist.getItem(menuItemId);
	        		if (menuItem != null) {
	        			// Only downloadable, non-stream items are queued, either directly on the
	        			// bound cache service or through a DOWNLOAD intent without autoplay.
	        			if (menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(menuItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", menuItem.uri);
                                intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
	        		}
	        	}
				return true;
			}
			
			case MENU_GROUP_UNCACHE: {
	        	// Cancelling a download needs the bound cache service. Without it the entry does
	        	// nothing.
	        	if (playlist != null && cacheService != null) {
	        		AudioItem menuItem = playlist.getItem(menuItemId);
	        		if (menuItem != null) {
                        cacheService.cancelDownload(menuItem.uri);
	        		}
	        	}
				return true;
			}

			case MENU_GROUP_PLAY:
			case MENU_GROUP_LISTEN: {
				playTrack(menuItemId);

				getAnalyticsEventName();
				getString(R.string.Audio460641_activity_title);
				return true;
			}

			case MENU_GROUP_PAUSE: {
				// Pause and stop act only when the chosen row is the current track of this
				// playlist and the service is playing it.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			
			case MENU_GROUP_DELETE: {
	        	if (playlist != null) {
	        		AudioItem menuItem = playlist.getItem(menuItemId);
	        		if (menuItem != null) {
	        			// Cache deletion goes through the bound service when available, or else a
	        			// DELETE intent to AudioCacheService.
	        			if (cacheService != null) {
                            cacheService.deleteCache(menuItem.uri);
	        			}
	        			else {
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", menuItem.uri);
	        				startService(intent);
	        			}
	        		}
	        	}
				return true;
			}
			
			case MENU_GROUP_CLEAR_SIZES: {
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    // For the current track the service first rewinds to 0, and then the cached
                    // size is reset to 0 when the cache service is bound. For any other track the
                    // size is reset only with a bound cache service.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(menuItemId), 0);
                        }

                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(menuItemId), 0);
                        modified = true;
                    }

                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

        		return true;
			}
        }
        
        return super.onContextItemSelected(item);
    }

    /**
     * Publishes a playlist carrying only name, source, modes and owner class, with no tracks
     * added, through the manager's static setter. It then starts the EXPAND service intent with
     * the four resource-array ids and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Expand saved playlist
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460641_PlaylistManager.class);
		
		Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
		pl.name = "Audio460641/playlist_82";
        pl.source = Playlist.PlaylistSource.AUTOMATIC;
		pl.shuffleMode = getShuffleMode();
		pl.repeatMode = getRepeatMode();
    	pl.ownerClassName = getClass().getName();
		Audio460641_PlaylistManager.setLoadedPlaylist(pl.build());

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460641_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460641_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460641_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460641_track_types);

		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460641_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows at once, or when the menu is next created if the refresh item does not
        // exist yet.
        toggleRefreshProgress();
    }

    private void setTotalTimeText(String text) {
    	// The view is looked up again whenever the cached reference is null.
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }

    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }

    private void setTrackTitle(String text) {
    	// statusText is updated even when the title view cannot be found, so saved state and
    	// placeholder checks still see the latest text.
    	statusText = text;
    	
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }

    /**
     * Marks the track current first so the highlight moves even without a service. With a service
     * and an adapter item, it hands the playlist to the service and sends a PLAY intent with the
     * index. It binds with that intent when not yet bound; otherwise it refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;

        // Update highlighted item
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get selected item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter by position. No adapter, or no item, means nothing
            // is sent to the service.
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached view makes the next title write look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // bindRequested is set before binding, so onStart will not bind again while this
                // bind is pending.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackControls();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
	        	state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
	}

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Downloaded
     * flags are checked against actual files, queued downloads are requeued, and playing states
     * are corrected. It reads the activity's fields through activity, which the creator must set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
    	Audio460641 activity;
    	
    	@Override
    	protected final Boolean doInBackground(Object ... params) {
    		boolean modified = false;
    		if (activity.playlist != null && activity.cacheService != null) {
                boolean allowStorageUse = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
    			
    			if (activity.audioService != null) {
                    // Only when the service plays this playlist is its current item compared.
                    // Otherwise a placeholder item from AudioItem.empty() stands in for "now
                    // playing".
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem now_playing = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancellation from onStop ends
                    // it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isNowPlaying = item.isSameAs(now_playing);
                        if (activity.cacheService.hasCacheItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                // A downloaded flag is cleared when storage use is off, the record
                                // has no file name, or the file no longer exists on disk.
                                if (!allowStorageUse || activity.cacheService == null || cacheItem.fileName == null || !(cacheItem.fileName.length() > 0) || !new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    // Cached file cannot be used, so clear it
                                    activity.cacheService.setItemDownloaded(url, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag becomes flagged when its
                                // file exists and storage is allowed. Otherwise the state is reset
                                // to NONE.
                                if (allowStorageUse && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    // Downloaded file is available, so mark it cached
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    // Downloaded file is not available
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are requeued only when auto-download is enabled, and
                            // never for live streams.
                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                // Requeue queued items, skipping streams
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && !(isCurrentPlaylist && isNowPlaying)) {
                                // Bring track playback state into sync
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state the item is skipped
                        // without being marked.
                        if (isCurrentPlaylist && isNowPlaying) {
                            // Set the cache state of the current item from the player state
                            CacheItem.CacheState playingState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playingState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playingState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setItemStatus(url, playingState);
                            modified = true;
                        }
                    }
                } else {
    				// Without a bound audio service only the downloaded-file checks run, and no
    				// playback states change.
    				int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!allowStorageUse || activity.cacheService == null || cacheItem.fileName == null || !(cacheItem.fileName.length() > 0) || !new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        // Cached file cannot be used, so clear it
                                        activity.cacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStorageUse && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
    		
    		return modified;
    	}
    	
    	@Override
    	protected final void onCancelled()
    	{
    	}
    	
    	@Override
    	protected final void onPostExecute(Boolean modified)
    	{
    		if (!isCancelled()) {
		    	if (modified && activity.recyclerView != null)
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

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding, not startService, is used here. BIND_AUTO_CREATE creates the service if
            // needed, and the START action with player type 0 rides along in the bind intent.
            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service shares the same guard as the audio service, so the two are bound
            // and unbound together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Every action the audio service broadcasts that AudioServiceReceiver handles is
            // listed here, so a new broadcast action must be added in both places.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            // The five playlist-manager actions must stay in step with PlaylistManagerReceiver's
            // checks.
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev717264.app887919.Audio460641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update playback controls
        updatePlaybackControls();
    }

	@Override
	public void onResume() {
		super.onResume();
    }

	@Override
	public void onPause() {
		super.onPause();

        // Saving on every pause keeps the scroll and current track current for the next
        // restoreListScroll.
        saveListScroll();

		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-synced on restart. A manager status of EXPANDED
		// triggers a fresh expansion, and SAVED reloads the file if it is at most one day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460641_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this stop is part of a configuration change, until onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onStop() {
		super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding already.
        if (playlistExpandable && !Audio460641_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

        // Unhook from the service
        if (serviceBound || bindRequested) {
            // Both connections are unbound together because onStart binds them together. Both
            // flags then reset so the next onStart binds again.
            unbindService(serviceConnection);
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

        // These view references are dropped so the helpers look them up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and the pending flag, so a spinner is not replayed after restart
        // unless requested again.
        stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
        // Any running info lookup is cancelled so its callback cannot touch this destroyed
        // activity's dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
		// The blinker is stopped so its ticks stop toggling the time label after destruction.
		titleBlinker.stop();
		super.onDestroy();
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK uses its own drawable in the active tint. OFF and ALL_TRACKS share the plain
		// repeat drawable and differ only in tint, inactive versus active.
		ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			switch (mode) {
				case OFF:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This second setColorFilter replaces the one just set, so ALL_TRACKS shows
					// activeColor.
					repeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service, our playlist, the icon and preferences, in that order, then
	 * shows the optional toast. The preference write makes the mode survive restarts and override
	 * loaded playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
	    if (audioService != null) {
		    audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	    	
    	updateRepeatIcon(mode);

	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	    	SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null) {
	    		ed.putString("REPEAT_MODE", mode.name());
	    		ed.commit();
	    	}
	    }
	    
	    if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Only the sequential and default cases reset the drawable. SHUFFLE keeps the current
        // image and changes only its tint to active.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Sets the mode on our playlist and on the service's, shuffling each when the mode is SHUFFLE.
	 * The service's list is not shuffled again when it already has our order. When both refer to
	 * the same object after a handoff, that object is shuffled only once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			// The playlist must be re-randomized if it is set to use shuffling
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist sPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (sPlaylist != null) {
			sPlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sPlaylist.hasSameOrder(playlist))) {
				sPlaylist.shuffle();
			}
		}
		
		// The icon and the stored preference change even when neither playlist exists.
		updateShuffleIcon(mode);
    	
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	    	SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null) {
	    		ed.putString("PLAYLIST_MODE", mode.name());
	    		ed.commit();
	    	}
	    }
	    
	    if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

    /**
     * One Toast is reused, so rapid mode toggles replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio460641.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
        if (view != null)
        {
	        switch (view.getId()) {
	        case R.id.play:
				if (audioService != null) {
					// The service is switched to this playlist before play, so play always starts
					// our list, even if the service held another one.
					audioService.setPlaylist(playlist);
	        		audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// The current index is sent as is, even -1 when nothing is current. Only a
					// missing playlist falls back to 0.
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);

                    getAnalyticsEventName();
                    getString(R.string.Audio460641_activity_title);
	            }
	            break;
	            
	        case R.id.pause:
	        	if (audioService != null) {
	        		Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
	            break;
	            
	        case R.id.stop:
	        	if (audioService != null) {
		        	Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
	            break;
	            
	        case R.id.prev:
	        	if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
	        	}
	        	else if (playlist != null) {
	    			// Without the service on this playlist, previous only moves the highlight and
	    			// starts nothing.
	    			playlist.previous();
	    			
		        	// Update the adapter
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	            break;
	            
	        case R.id.next:
	        	if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
	        	}
	        	else if (playlist != null) {
	    			// The MANUAL reason is passed when advancing by the next button.
	    			playlist.next(Playlist.AdvanceReason.MANUAL);

		        	// Update the adapter
		        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        	if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	            break;
	            
	        case R.id.indicator_shuffle:
	        	// The toggle reads the effective mode, preferences first, so it flips whatever the
	        	// user last chose.
	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		}
	        	break;
	        	
	        case R.id.indicator_repeat:
	        	// Each tap moves the repeat mode one step and toasts the new state.
	        	Playlist.RepeatMode mode = getRepeatMode();
	        	switch (mode)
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
				}
	        	break;
	        	
	        default:
	        	break;
	        }
	    }
	}
}
