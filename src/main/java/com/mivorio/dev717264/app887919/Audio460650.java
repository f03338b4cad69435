/*
 * Shows one fixed audio playlist in a list and controls its playback through a bound audio service
 * and a bound cache service. The playlist is either built here from string-array resources or,
 * when those resources mark it as expandable, loaded, expanded and saved by a separate
 * playlist-manager service that reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback state comes back from the audio service as
 * AudioServiceReceiver broadcasts and through a one-second progress poller, and the controls only
 * follow it while the service holds this same playlist. Shuffle and repeat modes live in shared
 * preferences and are pushed into both the local playlist and the service's copy. Services are
 * bound and receivers registered in onStart and released in onStop, so the audioService field can
 * be null in callbacks outside that window.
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
import android.graphics.Color;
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
 * The activity passes itself to the PlaylistAdapter built in refreshPlaylistAdapter for all three
 * of its listener arguments, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio460650 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Preference key for the shuffle mode, stored as the ShuffleMode constant's name in the file
     * opened by getPrefs and read back with valueOf.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the shared-preferences file opened by getPrefs; it holds only the shuffle and repeat
     * settings, while the list position goes to getPreferences instead.
     */
    private static final String PREFS_FRAGMENT_TAG = "com.mivorio.dev717264.app887919.AudioActivity";

    @Override
	public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio460650_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    private static String getEventKey()
    {
        // "Audio" lowercased gives "audio", so the key is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The decision is delegated to the single static AdGate shared by every instance of this
        // activity, passing "none" as its second argument.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override that does not call the superclass, so leaving the screen through the home key
     * runs no extra code here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
    
	@Override
    public final void reloadAds()
    {
        super.reloadAds();
        // After the base reload, the content banner is loaded again into contentAdLayout, the same
        // container onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Handles the playlist-manager service's broadcasts; it is registered in onStart and
	 * unregistered in onStop, so results that arrive while the activity is stopped are not seen
	 * here. Loaded and expanded playlists are not carried in the intent: they are read from the
	 * manager's static current playlist and adopted as this activity's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// A loaded playlist comes from the saved file; it replaces the local one, is merged
			// with what the service is playing, and is then saved again through the manager.
			if ("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				/*
				 * Only sync the service if it has no playlist or is already playing this one.
				 */
				boolean need_sync_service = (audioService != null)
					&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

				// The modes are read before the playlist field is replaced, because getRepeatMode
				// and getShuffleMode fall back to the current playlist's modes when getPrefs
				// returns null.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				
				// Null means the manager has no playlist to offer, and in that case this broadcast
				// changes nothing.
				Playlist currentPlaylist = Audio460650_PlaylistManager.getCurrentPlaylist();				
				
				if (currentPlaylist != null)
				{
					/*
					 * Set the current playlist, preserving the shuffle and repeat mode settings.
					 */
					playlist = currentPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					/*
					 *  Synchronize service state with activity state
					 */
					mergeWithServicePlaylist(playlist);
					
					// Besides swapping the adapter's data, this restores the saved list row and
					// may consume a pending auto-play index or resume request (see
					// refreshPlaylistAdapter).
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					/*
					 *  Resave the "new" playlist.
					 */
					savePlaylist();
					
					/*
					 * If appropriate, set service's playlist to the new one and reset
					 * the start position.
					 */
					if (need_sync_service)
					{
						// need_sync_service was computed against the old playlist, so a service
						// busy with some other playlist keeps it; mergeWithServicePlaylist returns
						// early for that case as well.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// Redraws the controls for the new playlist and, when the service is paused on
					// it, restarts the blink of the current time.
					updatePlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}				
			}
			else if ("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				/*
				 * Only sync the service if it has no playlist or is already playing this one.
				 */
				boolean need_sync_service = (audioService != null)
					&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        		
				// Same adoption steps as for a loaded playlist, with the same mode preservation
				// done just above.
				Playlist currentPlaylist = Audio460650_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					/*
					 * Set the current playlist, preserving the shuffle and repeat mode settings.
					 */
					playlist = currentPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					/*
					 *  Synchronize service state with activity state
					 */
					mergeWithServicePlaylist(playlist);
					
					// Unlike the loaded branch, no savePlaylist call follows: expandPlaylist sent
					// its request with the save-after-expanding extra set to true.
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					/*
					 * If appropriate, set service's playlist to the new one and reset
					 * the start position.
					 */
					if (need_sync_service)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist arrived, so the refresh indicator started by
				// expandPlaylist is cleared either way.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				;
			}
			else if ("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra carries a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other non-null text, and a missing extra is
				// simply ignored.
				String status_name = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status_name != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(status_name);
					switch (status)
					{
						// Only an expansion failure needs handling here: it ends the refresh
						// indicator that expandPlaylist started.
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
	 * Mirrors the audio service's local broadcasts into the playback controls. Every broadcast is
	 * dropped while the service is unbound or holds a different playlist, so the controls only
	 * ever show state for this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			/*
			 * Ignore messages that aren't about our playlist.
			 */
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
			{				
				// The state extra must be a PlaybackState constant name; Enum.valueOf throws
				// NullPointerException on a missing extra and IllegalArgumentException on unknown
				// text.
				String state_name = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
				switch (state)
				{
					// A new track is starting: the title comes from the service, the pause button
					// shows, any blink stops, and the bar and current time go back to 0 and 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						setPlayPauseVisible(true);
						showCurrentTime();
						
						// Reset the progress bar and text
                       	if (seekBar != null) seekBar.setProgress(0);
                       	setCurrentTimeText("0:00");
						break;
						
					case Stopped:
						// onStop clears the cached seek bar, so it is looked up again before being
						// reset to 0.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
                    	if (seekBar != null) seekBar.setProgress(0);
                    	setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						showCurrentTime();
						// The title is blanked only when it is not already the no-track text, so
						// that placeholder survives a stop.
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					case Playing:
						updatePlaybackUi();
						setPlayPauseVisible(true);
						showCurrentTime();
						break;
						
					// Paused shows the play button and starts blinking the current time; the other
					// states call showCurrentTime, which stops the blink again.
					case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
						
					default:
						break;
				}
                
                // Every state change redraws the whole list so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = Audio460650.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar's maximum, which
					// updatePlaybackUi sets from getDuration, and TimeFormatter turns it into the
					// label text.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

                // Clear the text when playback has already stopped.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    // An empty or missing text shows the no-track placeholder instead of a blank
                    // title.
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && ! statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
				setTrackTitle(nowPlayingText);
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
			{
				// A present message replaces the track title; a missing one leaves the title as it
				// was.
				String msg = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
				return;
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

	/**
	 * Registered in onStart for the ringtone service's two result actions; both branches return
	 * without changing anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}
	
	/**
	 * Obtained in onCreate; all three receivers are registered on it, so only broadcasts sent
	 * inside this app process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager = null;
	
	/*
	 * The main content of the activity
	 */
    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and to read and scroll to the first visible row kept in the
     * activity's preferences.
     */
    protected LinearLayoutManager layoutManager;
    
    /*
	 * The playback controls
	 */
	private int backgroundColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cached view reference; onStop clears it and updatePlaybackUi looks it up on every call,
	 * while other code uses it only when non-null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found; it is saved
	 * in the instance-state bundle and several checks compare it with the no-track string.
	 */
	private String statusText;
	
	/*
	 * Track info dialog members
	 */
	private View trackInfoView;
	/**
	 * Track info dialog content is kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can apply it after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched; set before showDialog(3) and cleared when the info dialog
	 * is built or the fetch is cancelled. Saved as a Parcelable across recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info fetch, cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Saved and restored across recreation; differsFromLastHtml compares a live stream's uri with
	 * it to decide whether stream info is fetched.
	 */
	volatile String lastErrorHtml;
	/**
	 * True while the info dialog is showing; OK and cancel clear it, and onCreate uses it to pick
	 * a zero cache age for the playlist load.
	 */
	boolean showingTrackInfo;
	
	/*
	 * Support for expandable playlist
	 */
	private boolean playlistExpandable;
	private PlaylistLoader currentTask;
	
	private static boolean sFirstLaunch = true;
	
	/**
	 * When true, the next playlist refresh or service connection with both playlist and service
	 * present plays track 0 and clears it; onCreate starts it as false.
	 */
	private boolean resumePending;
	private boolean retainingInstance;
	
	/**
	 * Null until onCreate builds it or the manager delivers one; on service connection it is
	 * replaced by the service's own instance when both are the same playlist, so later changes go
	 * to that shared object.
	 */
	private Playlist playlist;
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Color.WHITE is 0xFFFFFFFF and clearing bit 0x20000000 gives 0xDFFFFFFF, white with alpha
	 * 0xDF (223) instead of 255; applyThemeColor replaces it.
	 */
	private int activeColor = Color.WHITE & ~ 0x20000000;
	/**
	 * Starts equal to activeColor; applyThemeColor may later derive a secondary color for the
	 * shuffle and repeat indicators.
	 */
	private int inactiveColor = activeColor;
	/**
	 * Null until the first service connection and again after onDestroy; code that uses it checks
	 * for null first.
	 */
	private AudioService audioService;
	
	/**
	 * serviceBindRequested is set as soon as bindService is called, serviceBound only when the
	 * connection arrives; onStop unbinds if either is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags gate both adding the matching entries in onCreateItemContextMenu and acting on
	 * them in onContextItemSelected.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item stays, shown always as an action.
	 */
	private boolean shareMenuEnabled = true;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Flipped on every blink tick; the time label is shown when the value before the flip was true
	 * and hidden otherwise.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Which sound kind and track a permission request is for, kept across the permission prompt
	 * and the system settings screen; -1 means nothing is pending.
	 */
	private int pendingSetType = -1;
	private int pendingTrackIndex = -1;
    /**
     * True when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it then. Saved across recreation.
     */
    private boolean progressActive;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when it is
     * set and removes it otherwise.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast so a new message replaces the previous one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/*
	 * Receivers
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 until onCreate resolves it from AppTheme; used when naming the app in share text.
     */
    int themeIndex = -1;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * onRestoreInstanceState reads none of them itself.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Holds progressActive, the deferred request to show refresh progress once the menu item
	 * exists.
	 */
	private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Holds lastErrorHtml across recreation.
	 */
	private static final String BUNDLE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /*
     * Shows the refresh progress; if the menu item isn't ready yet, it is started once the menu is created.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view is what shows the progress; progressActive
            // is cleared because the request has already been met.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh item when the menu exists and always drops any deferred start, so a
     * later onCreateOptionsMenu will not restart the progress.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the audio
     * service. When the service is missing or holds another playlist, the controls reset to an
     * idle no-track state; otherwise duration and position come from the service and, while it
     * plays, progressUpdater is scheduled one second out.
     */
    private void updatePlaybackUi()
	{
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if ((audioService == null) || ! isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

    	// Duration and position are read only once the player is prepared; before that the bar
    	// just sits at 0.
    	if (audioService.isPrepared())
        {
    		seekBar.setMax(audioService.getDuration());
    		// The service's text replaces the title only when nothing useful is shown, so an error
    		// message or a text set by a broadcast is not overwritten.
    		if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
    		int currentPosition = audioService.getCurrentPosition();
            String display;
            // getCurrentPosition returns -1 when no position is known; the bar and label then fall
            // back to 0 and 0:00.
            if (currentPosition != -1)
            {
            	seekBar.setProgress(currentPosition);
            	display = TimeFormatter.format(currentPosition);
            }
            else
            {
            	seekBar.setProgress(0);
            	display = "0:00";
            }
            setCurrentTimeText(display);

            int totalTime = audioService.getDuration();
            if (totalTime != -1)
            {
                display = TimeFormatter.format(totalTime);
            }
            else
            {
                display = "0:00";
            }
            setTotalTimeText(display);
            if (audioService.isPlaying())
            {
                // Updates the progress bar every second while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    	else
        {
    		int currentPosition = 0;
    		seekBar.setProgress(currentPosition);
    	}

        // The listener is set again on each call. It seeks the service only for user drags while
        // this playlist is the service's, but always updates the time label so the thumb's
        // position shows its time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    if (Audio460650.this.isPlayingThisPlaylist())
                    	audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar p1)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar p1)
            {
            }
        });

        // audioService is non-null here: the early return above handles the null case.
        setPlayPauseVisible(audioService.isPlaying());
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * its max-age extra; onCreate passes one day or 0, onRestart one day. The answer is handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
    {
		Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.action.LOAD", null, this, Audio460650_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460650_playlist.json");
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * The manager's static current playlist must be set before the save intent starts, because the
	 * intent carries only the file name and not the playlist itself.
	 */
	private void savePlaylist()
    {
		Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.action.SAVE", null, this, Audio460650_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460650_playlist.json");
		Audio460650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Seeds the manager with a playlist built without tracks but carrying the name, modes and
	 * owner class, then asks it to fill that playlist from the four track resource arrays and save
	 * it under the same file. The refresh progress started here ends on the PLAYLIST_EXPANDED
	 * broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
    {
		Intent expandIntent = new Intent("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460650_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same name as the playlist onCreate builds for a fixed list.
        playlistExpander.name = "Audio460650/playlist_91";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio460650_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460650_track_files);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460650_track_titles);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460650_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460650_track_types);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460650_playlist.json");
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
	}
	
	/*
	 * Synchronizes the given playlist with the one the audio service is playing, then hands it to the service.
	 */
	private void mergeWithServicePlaylist(Playlist expandedPlaylist)
	{
		// Does nothing until the service is bound. Afterwards the playlist is handed to the
		// service on every path except when the service already holds a different playlist.
		if ((audioService != null) && (expandedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// A service playlist that matches ours needs no index work; one that is a
				// different playlist altogether is left untouched and the method returns without
				// handing anything over.
				if (! servicePlaylist.matches(playlist))
				{
					if (! servicePlaylist.isSamePlaylist(expandedPlaylist))
					{
						return;
					}

					// See if the service is playing a track that corresponds to the current one of its playlist
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// If the service's own index is -1 or no longer points at the item it is
					// playing, the playing item is looked up in the new playlist instead.
					if ((servicePlaylistIndex == -1) || ! AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
					{
						// No, find the current track of the service in the new playlist
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null)
						{
							servicePlaylistIndex = expandedPlaylist.indexOf(currentServiceItem);
							if (servicePlaylistIndex == -1)
							{
								// True match didn't work. Try matching by uri instead.
								servicePlaylistIndex = expandedPlaylist.indexOfUri(currentServiceItem.uri);
							}
						}
						else
						{
							servicePlaylistIndex = -1;
						}
					}
					
					// An index that fails isValidIndex, such as -1 when the playing item was not
					// found, leaves the new playlist's current index as it was.
					if (expandedPlaylist.isValidIndex(servicePlaylistIndex))
					{
						expandedPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				// Sync new playlist's playback state from the service.
				expandedPlaylist.playerState = audioService.getState();
			}
			// Every setPlaylist call in this class is followed by zeroing startPosition, as here.
			audioService.setPlaylist(expandedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Creates or updates the list adapter for the current playlist and scrolls to the saved row.
	 * Then, once both playlist and service exist, it consumes either the auto-play index from the
	 * launching intent or a pending resume.
	 */
	private void refreshPlaylistAdapter()
	{
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460650));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
            boolean samePlaylist;

			// The requested track plays only if the service is stopped, or paused on another
			// playlist, so a track already playing or paused on this list is not restarted; the
			// index is consumed either way. Example: launched with AutoPlayTrack 3 while the
			// service is paused on this list, nothing plays and the index becomes -1.
			if (autoPlayTrackIndex >= 0)
			{
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
			}
			else
			{
				// Without a pending resume the method ends here and resumePending is left
				// untouched.
				if (! resumePending) return;
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playTrack(0);
                }
			}
			// Reached only after an auto-play index or a pending resume was handled.
			resumePending = false;
		}
	}
	
	/**
	 * Background pass over the playlist that brings the cache service's per-item records in line
	 * with the files on disk and with what the audio service is playing. It returns true when any
	 * record changed so onPostExecute redraws the list. It reads the activity's fields directly
	 * from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute(); doInBackground dereferences it without a null
		 * check.
		 */
		Audio460650 activity;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateList = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Read once per pass, so a settings change during the pass takes effect on the
				// next one.
				boolean allowTransfers = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					/*
					 *  If the service isn't playing our playlist, its current track is ignored.
					 */
					boolean sameTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
						
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i)
					{
						// Cancellation is checked per item so onStop's cancel ends the loop early;
						// after a cancel AsyncTask calls onCancelled instead of onPostExecute.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean currentItemIsThis = item.isSameAs(currentItem);
							
						// If this item is in our cache, synchronize cache state as necessary
						if (activity.audioCacheService.hasCacheItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// Check cached item state
                            boolean downloadValidated;
							// A record flagged downloaded stays so only if transfers are allowed,
							// its file name is non-empty and the file exists at the service's item
							// path; otherwise the flag is cleared. Example: with caching disabled
							// allowTransfers is false, so every downloaded flag in the list is
							// cleared and the list is redrawn.
							if (cacheItem.downloaded)
							{
                                downloadValidated = allowTransfers && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if ( ! downloadValidated)
								{
									activity.audioCacheService.setItemDownloaded(url, false);
									updateList = true;
								}
							}
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag becomes a downloaded record
                                // when its file checks out, or is reset to NONE when it does not;
                                // either way the list is redrawn.
                                downloadValidated = allowTransfers && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (downloadValidated)
                                {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
							CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued items are passed to the download queue
                            // unless they are live streams or not downloadable. A PLAYING or
                            // STREAMING record for any item other than the service's current one
                            // is marked STOPPED.
                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
							{
                                if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
							  && (!sameTrack || !currentItemIsThis))
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								updateList = true;
							}
						}

						// For the track the service is on, take the state information from the service.
						if (sameTrack && currentItemIsThis)
						{
							// Playing maps to STREAMING or PLAYING depending on how the service
							// plays, paused maps to PAUSED, and a stopped service leaves the
							// record as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								updateList = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								updateList = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the on-disk checks run; no play-state
					// records are touched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i)
					{
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String uri = item.uri;
						
						// If this item is in our cache, synchronize cache state as necessary
						if (activity.audioCacheService.hasCacheItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// Check cached item state
                            boolean downloadValidated;
							if (cacheItem.downloaded)
							{
                                downloadValidated = allowTransfers && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if ( ! downloadValidated)
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									updateList = true;
								}
							}
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                downloadValidated = allowTransfers && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (downloadValidated)
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return updateList;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean updateList = (Boolean) result;
			if (isCancelled()) return;

			if (updateList && (activity.recyclerView != null))
			{
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	// Blinks the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{

		@Override
		public void run()
		{
			// Whatever blinkVisible holds is applied and then flipped, so consecutive ticks
			// alternate; with its initial false the first tick hides the label. showCurrentTime
			// does not reset the flag.
			if (currentTimeView == null) return;
			if (blinkVisible)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = ! blinkVisible;
		}
	});

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever comes
	 * first of the service connection or a refresh with both playlist and service consumes it.
	 */
	private int autoPlayTrackIndex = -1;

    /*
	 * The audio service binding handler
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; if serviceRef.get() yields null,
			// audioService stays null and the playlist work below is skipped, though serviceBound
			// is still set.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null) blinkTimer.start();
			}

			// If the service already holds this same playlist, the activity adopts the service's
			// instance so both work on one object; a missing or empty service playlist is replaced
			// with ours. A service holding a different non-empty playlist is left alone.
			if ((playlist != null) && (audioService != null))
            {
               	Playlist serviceList = audioService.getPlaylist();
               	if ((serviceList != null) && (serviceList.size() != 0)) {
               		if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's playlist instance.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
               	}
               	else {
               		/*
               		 * The service has no playlist yet. Pass it ours.
               		 */
           			audioService.setPlaylist(playlist);
           			audioService.startPosition = 0;
           			audioService.setAutoPlay(false);
               	}

                // Same auto-play rule as refreshPlaylistAdapter; unlike there, a pending resume
                // plays track 0 without checking the service's state.
                if (autoPlayTrackIndex >= 0)
				{
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    resumePending = false;
                }
                else if (resumePending)
                {
                	playTrack(0);
                	resumePending = false;
                }
			}
			// The indicators are set last, after playlist and service state have settled, because
			// both getters can fall back to them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService still refers to the lost service until the next
			// connection or onDestroy.
			serviceBound = false;
			
		}	
	};
	
	/**
	 * On connection the cache service is switched to audio_cache.dat, mergeAndDelete is called
	 * with the activity-named cache file, and a CacheSyncTask is started against this activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460650_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460650.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			currentTask = null;
		}
	
	};
	
	/**
	 * Dispatches a context-menu choice by its group id, with the item id holding the row's
	 * playlist index. Groups 1 to 3 set a ringtone, notification or alarm sound through the
	 * permission helpers, 4 shares, 6 opens track info, 11 to 13 and 19 drive the cache, 14 to 18
	 * control playback, and other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mi)
	{
		int index = mi.getItemId();

		// An item id of -1 carries no row index, so the choice is left to the superclass.
		if (index == -1)
		{
			return super.onContextItemSelected(mi);
		}

        switch (mi.getGroupId()) {
            case 1:
                if (contextRingtoneEnabled) {
                    // From API level M, changing system sounds needs the write-settings grant;
                    // without it the user is sent to the settings screen first and the storage
                    // request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        // The storage request code doubles as the sound kind: 1, 2 and 3 map to
                        // setAsSound types 1, 2 and 4.
                        requestStorageAndSet(STORAGE_PERMISSION_FOR_RINGTONE, index);
                    } else {
                        // The group number 1 is passed as the sound kind; it equals
                        // STORAGE_PERMISSION_FOR_RINGTONE, so onActivityResult can pass it
                        // straight on to requestStorageAndSet.
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(STORAGE_PERMISSION_FOR_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(STORAGE_PERMISSION_FOR_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = buildTrackTitle(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        gettingTrackInfo = item;
                        // Dialog 3 is the progress dialog; onPrepareDialog reads gettingTrackInfo
                        // and starts the matching fetch.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);

                    // Only downloadable items that are not live streams can be kept for offline
                    // play.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Create the "play on download complete" pending intent
                        int requestCode = IdGenerator.next();
                        String title = item.title;

                        // This play intent is sent when the download completes; it carries the
                        // track index, playlist id, manager prefix, optional title and a pending
                        // intent for loading this playlist's file.
                        Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460650_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                        Intent loadIntent = Audio460650_PlaylistManager.createLoadIntent(this, "Audio460650_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator, so one
                        // made earlier for another track is not matched and reused with its old
                        // extras.
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent that starts
                            // the service, without the background and keep-offline arguments.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false /*isBackground*/, true /*keepOffline*/, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getString(R.string.Audio460650_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventKey();
                getString(R.string.Audio460650_activity_title);
                break;

            case 16:
                if (audioService == null) break;
                // Pause and stop act only on the row the service is currently on within this same
                // playlist; choosing them on any other row does nothing.
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService == null) break;
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                if ((audioService == null) || (playlist == null)) break;
                boolean changed = false;
                // For the current row the service also seeks back to 0. For any row the cache
                // record's size is set to 0 when the cache service is bound, and the list redraws
                // only if something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        String url = playlist.getUri(index);
                        audioCacheService.setItemSize(url, 0);
                    }
                    changed = true;
                }
                // Not the current track
                else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(mi);
        }
		return true;
	}

	/**
	 * Builds the long-press menu for one row, using the row index as every entry's item id and the
	 * group id as the action code read back by onContextItemSelected. A missing playlist or an
	 * invalid index leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if ((playlist == null) || ! playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);

		if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio as reported by hasTelephony; setAsSound
		// checks this again.
		if (contextRingtoneEnabled && hasTelephony())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (contextNotificationEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (contextAlarmEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (contextShareEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * -1 keeps the current background color; the title color is always passed on to
	 * applyThemeColor.
	 */
	@Override
	protected final void applyColors(int value, int itemTitleValue)
    {
        if (value != -1)
        {
            backgroundColor = value;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColor(itemTitleValue);
    }

    /**
     * Plays the tapped row; a negative position is ignored.
     */
    @Override
	public final void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);

        getEventKey();
        getString(R.string.Audio460650_activity_title);
    }

    /*
     *  View.OnClickListener (playback control buttons)
     */
	@Override
	public void onClick(View view)
    {
		// Handles the playback buttons and the two mode indicators by view id; clicks on other
		// views fall through every branch.
		if (view == null) return;

		int viewId = view.getId();
		if (viewId == R.id.play)
        {
			if (audioService == null) return;

			// Play always hands the activity's playlist to the service, even if it held another
			// one, and starts at the playlist's current index, or 0 when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(),
										   null,
										   Audio460650.this,
										   audioService.getClass());
			playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
									  (playlist != null) ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			getEventKey();
			getString(R.string.Audio460650_activity_title);
		}

		else if (viewId == R.id.pause)
        {
			if (audioService == null) return;
			Intent pauseIntent = new Intent(audioService.getPauseAction(),
											null,
											Audio460650.this,
											audioService.getClass());
			startService(pauseIntent);
		}

		else if (viewId == R.id.stop)
        {
			if (audioService == null) return;
			Intent stopIntent = new Intent(audioService.getStopAction(),
										   null,
										   Audio460650.this,
										   audioService.getClass());
			startService(stopIntent);
		}

		else if (viewId == R.id.prev)
        {
			// While the service holds this list, prev and next go through the service; otherwise
			// they only move the local current row and redraw, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
											   null,
											   Audio460650.this,
											   audioService.getClass());
				startService(prevIntent);
				return;
			}
			if (playlist != null)
            {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
				return;
			}
			Toast.makeText(Audio460650.this,
						   R.string.error_no_playlist,
						   Toast.LENGTH_LONG).show();
		}

		else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                                               null,
                                               Audio460650.this,
                                               audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null)
            {
				playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
				return;
            }
            Toast.makeText(Audio460650.this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
		}

		else if (viewId == R.id.indicator_shuffle)
        {
			Playlist.ShuffleMode mode = getShuffleMode();
			// Toggles between the two modes; any mode other than SEQUENTIAL switches back to
			// SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (viewId == R.id.indicator_repeat)
        {
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
				default:
					break;
			}
		}
	}
	
	/**
	 * Inflates the controls, wires the buttons and list, restores track-info and refresh state
	 * from the bundle, then obtains a playlist: an expandable one is requested from the manager
	 * service, a fixed one is built here from resources. If the manager is already loading, only
	 * the flags and progress are restored and the result arrives by broadcast.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460650_activity_title);

		// setInflatedId(View.NO_ID) keeps whatever id the music_controls layout gives its root
		// instead of assigning one from the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons may already be cached, so each lookup runs only when its field is null.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) previousButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

        // No null check: the audio_main layout must contain R.id.recycler or the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, letting it skip
        // full relayouts on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppTheme.getThemeId(this);
        }

        // True if a track info dialog is showing or being fetched
        boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			// An info dialog that was showing, or an item whose info was being fetched, marks
			// track info as pending, which makes the load below accept no cached age.
			trackInfoPending = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD7_HTML);

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (gettingTrackInfo != null)
			{
				trackInfoPending = true;
            }
			
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
        
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null)
        {
        	autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // When the manager is already loading, no new request is sent; its later broadcast updates
        // this instance.
        if (! Audio460650_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460650_track_types, R.array.Audio460650_track_files);

			if (playlistExpandable)
			{
                needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info is being restored
				long maxCacheAge = ((! showingTrackInfo) && (! trackInfoPending))
									? (24 * 60 * 60 * 1000)
									: 0;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; with track info pending, 0 is
				// passed instead.
				loadPlaylist(maxCacheAge);
			}
			else
			{
				// A fixed list is built synchronously from the four resource arrays, so no manager
				// round trip or refresh action is needed.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio460650/playlist_91";
				playlistExpander = playlistExpander.addTracks(this,
                    R.array.Audio460650_track_files,
                    R.array.Audio460650_track_titles,
                    R.array.Audio460650_track_descriptions,
                    R.array.Audio460650_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
        {
			if (savedInstanceState == null)
			{
                // A fresh instance recomputes both flags; a recreated one keeps the values read
                // from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460650_track_types, R.array.Audio460650_track_files);
			}

			if (Audio460650_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

        // The hardware volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		
		// -1 makes applyThemeColor derive the colors from the toolbar theme.
		applyThemeColor(-1);

    }

	/**
	 * Binds both services once per start, registers the three local receivers, then paints the
	 * controls; the bindings and registrations are undone in onStop.
	 */
	@Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound)
		{
			// serviceBindRequested keeps a second bindService from being issued while the first
			// connection is still pending.
			if (! serviceBindRequested)
			{
				serviceBindRequested = true;
				// The START intent only names the service for binding; bindService does not pass
				// it to onStartCommand.
				Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				// The cache service is bound under the same guard, so it is bound together with
				// the audio service and unbound with it in onStop.
				bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register receivers
		if (audioServiceReceiver == null)
		{
			// Receivers are created only when null, and onStop nulls them after unregistering, so
			// each start registers exactly one of each.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460650.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		updatePlaybackUi();
	}
	
	@Override
    public void onStop()
    {
		super.onStop();
		
		// An expandable playlist is saved through the manager on every stop unless the manager is
		// already saving.
		if (playlistExpandable && ! Audio460650_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBindRequested)
		{
			// Both connections are unbound together because onStart binds them together;
			// unbindService throws IllegalArgumentException for a connection that is not bound.
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
            serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		/*
		 * Drop cached view references so they don't outlive this instance.
		 */
		trackTitleView = null;
		seekBar = null;
        // Also clears any deferred progress start, since the refresh item belongs to the current
        // menu.
        stopRefreshProgress();
	}

	@Override
    public void onDestroy()
    {
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		// Stops the blink so its timer no longer changes this instance's time label.
		blinkTimer.stop();
		super.onDestroy();
	}


	@Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning to an expandable playlist, the manager's status decides the next step:
        // EXPANDED starts a new expansion, SAVED reloads the file with a one-day limit, and other
        // statuses do nothing.
        if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio460650_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}

	}


	@Override
    public void onPause()
    {
		super.onPause();
		// The list row is saved on every pause so restoreListPosition can scroll back after
		// recreation or a playlist refresh.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
    public void onResume()
    {
		super.onResume();
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		
		if (gettingTrackInfo != null)
		{
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		
		outState.putString(BUNDLE_KEY_LAST_BAD7_HTML, lastErrorHtml);

		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is written only while the info dialog is showing; otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo && (trackInfoView != null))
        {
        	View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

       	outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);

    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Scrolls the list back to the saved position.
     */
	private void restoreListPosition()
	{
		// A missing listIndex key gives row 0.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	// Saves the list position and the playlist state
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, so row 0 is stored
			// instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null)
                    {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * The stored preference wins; the playlist's mode, then the service's, then OFF are used only
	 * when getPrefs returns null. Because loadRepeatMode substitutes OFF for an absent key,
	 * nothing stored still reads as OFF rather than the playlist's mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}
	
	/**
	 * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
    {
		Playlist.ShuffleMode mode = loadShuffleMode();
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			return Playlist.RepeatMode.valueOf(sharedPreferences.getString(
									PREF_REPEAT_MODE, 
									Playlist.RepeatMode.OFF.name()));	
		}
		return null;
	}
	
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			return Playlist.ShuffleMode.valueOf(sharedPreferences.getString(
								PREF_SHUFFLE_MODE, 
								Playlist.ShuffleMode.SEQUENTIAL.name()));	
		}
		return null;
	}
	
	// Shows the text in a reused toast
	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * Sound types are 1, 2 and 4, matching the values requestStorageAndSet passes to setAsSound; 3
	 * or any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	/**
	 * Checks external storage, then the item, live streams and, for ringtones, telephony, each
	 * failure with its own toast; only then is the ringtone service started with the item, the
	 * playlist folder and the type.
	 */
	private void setAsSound(int index, int type)
	{
		if (! isExternalStorageMounted())
		{
			Toast toast = Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(type)), 
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist != null)
        {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
                {
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				else if ((! hasTelephony()) && (type == 1))
                {
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
			
			Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
     * Updates the repeat indicator to match the repeat mode
     * 
     * @param mode
     *        Current repeat mode.
     */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// OFF and ALL_TRACKS use the same icon and ONE_TRACK the repeat-one icon. For ALL_TRACKS
		// the primary-color filter set first is replaced by activeColor at the end, so OFF and
		// ALL_TRACKS differ only in inactive versus active color.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) return;

		int color;
		switch (mode)
        {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
		repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			// SHUFFLE keeps whatever icon is already set and only switches to the active color.
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
					
				case SHUFFLE:
					color = activeColor;
					break;
					
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Updates the shuffle mode and saves is in preference settings. If the toast text is not null, it is also displayed.
     */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// Switching to SHUFFLE reshuffles the local playlist; the service's copy is reshuffled
		// only if its order then differs from ours, so a shared instance is not shuffled twice.
		// The mode is stored so getShuffleMode reads it back.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
	
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || ! servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_SHUFFLE_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Updates the repeat mode and saves it in preference settings. If the toast text is not null, it is also displayed.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Unlike shuffle, the service receives the mode through setRepeatMode rather than through
		// a field on its playlist.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * With -1, the active color becomes the toolbar theme's text color, or stays as it was when
	 * that theme attribute is 0; otherwise the given color is used. The inactive color is derived
	 * from it as the theme's secondary color, and the buttons, title and time labels take the
	 * active color while the two indicators take the inactive one.
	 */
	private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = themeColor;
            }
        }
        else
        {
            activeColor = themeColor;
        }
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		/*
		 *  Unpressed / unselected state
		 */
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		trackTitle = (TextView) findViewById(R.id.time_current);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
			view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
			view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		/*
		 *  Unselected state
		 */
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
            view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTime = (TextView) findViewById(R.id.time_total);
		if (trackTime != null)
		{
			trackTime.setTextColor(activeColor);
		}
	}

	/**
	 * Starts playing the indicated track.
	 * 
	 * @param position
	 *             Zero-based index of the track to try to play.
	 */
	private void playTrack(int position)
	{
		// The current index is set even when the service is unavailable, so the list shows the
		// chosen row; playback starts only when the adapter returns an item for the position and
		// the service exists.
		if (playlist != null) playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}
		
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
	        audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
										   null,
										   Audio460650.this,
										   audioService.getClass());
			playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			// If the service object is known but the binding is gone, for example after onStop,
			// the play intent is used to bind again and updatePlaybackUi then runs from
			// onServiceConnected.
			if (! serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
           	updatePlaybackUi();
		}
	}
	
	/**
	 * True for any non-null text that differs from lastErrorHtml; null input gives false. Example:
	 * a stream uri compared with a null lastErrorHtml gives true.
	 */
	private boolean differsFromLastHtml(String newHtml)
	{
		return ((newHtml != null) && ! newHtml.equals(lastErrorHtml));
	}

	/**
	 * Called from the info tasks' listener; the dialog work is posted to handler so it runs on the
	 * main thread. It removes the progress dialog, fills the info fields from the item and any
	 * stream metadata, and shows dialog 2.
	 */
	private void showTrackInfoDialog(AudioItem item, TrackMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			final AudioItem currentItem = item;
			final TrackMetadata currentMetadata = metadata;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					// Metadata that is the TrackMetadata.empty() instance, compared by reference,
					// is treated like no metadata at all.
					if ((currentMetadata != null) && (currentMetadata != TrackMetadata.empty()))
					{
						if (currentMetadata.getSongTitle().length() > 0)
							trackInfoTitle = currentItem.title + lineSeparator + lineSeparator + currentMetadata.getSongTitle();
						else
							trackInfoTitle = currentItem.title;
						// Five lines joined by the platform line separator: online or offline
						// status, current and unique listeners, peak, maximum and bitrate. A
						// status of 0 reads as offline.
						trackInfoShoutcast =
										getString(currentMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, currentMetadata.currentListeners, currentMetadata.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, currentMetadata.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, currentMetadata.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, currentMetadata.bitrate);
                    }
					else
					{
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared on every build, so onPrepareDialog hides
					// those sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(currentItem.uri);
				}
			});
		}
	}
	
	/**
	 * Dialog 2 is the track info alert built around trackInfoView; dialog 3 is the indeterminate
	 * progress shown while info is fetched. onPrepareDialog fills both each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {    
        Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface p1, int p2) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// brought back after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface p1) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface p1) {
						// Cancel stops the running fetch and removes the dialog so it is created
						// fresh next time; with no task running it does nothing further.
						if (trackInfoTask == null) return;
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Fills dialog 2 from the track info fields, hiding each section whose text is null or empty;
	 * for dialog 3 it starts the fetch that matches gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
		super.onPrepareDialog(id, dialog);

		switch (id)
        {
			case 2:
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading  != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine     != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading  != null) artistHeading.setVisibility(View.GONE);
						if (artistLine     != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading  != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine     != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading  != null) albumHeading.setVisibility(View.GONE);
						if (albumLine     != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading  != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine     != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading  != null) yearHeading.setVisibility(View.GONE);
						if (yearLine     != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading  != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine     != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading  != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine     != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading  != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine     != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							/*
							 * Restore the scroll position once the view has been laid out.
							 */
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null)
							{
								scroller.post
                                    (
                                        new Runnable()
                                        {
									        @Override
									        public void run()
                                            {
										        scroller.scrollTo(0, trackInfoScrollY);
									        }
								        }
                                    );
							}

						}

					}
					else
					{
						if (descriptionHeading  != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine     != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
			{
				final AudioItem item = gettingTrackInfo;
				// Without an item the progress dialog is removed through handler, after this
				// preparation has finished, rather than from inside it.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
					}
					break;
				}
				// Live streams are queried for stream metadata only when their uri differs from
				// lastErrorHtml; otherwise the info dialog opens at once with no metadata.
				if (item.type.isLiveStream())
				{
					if (differsFromLastHtml(item.uri))
					{
						gettingTrackInfo = item;
						StreamInfoTask siTask = new StreamInfoTask(new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackMetadata metadata)
								{
									showTrackInfoDialog(item, metadata);
								}
							});

						// Actually start the task
						trackInfoTask = siTask;
						siTask.execute(new String[]{ item.uri });
						break;
					}
					showTrackInfoDialog(item, TrackMetadata.empty());
					break;
				}

				gettingTrackInfo = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackMetadata metadata)
						{
							showTrackInfoDialog(item, metadata);
						}
					};
				// Asset tracks read their metadata from the bundled file's descriptor; every other
				// item goes to RemoteInfoTask with its uri.
				if (item.isAsset())
				{
                    /*
                     * Metadata for asset tracks is read from the bundled file.
                     */
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
                	try
					{
                    	String uri = item.uri;
                    	// The asset path is the playlist folder joined to the item uri with a
                    	// slash, using the fixed folder when there is no playlist. Example: folder
                    	// "Audio460650/playlist_91" and uri "a.mp3" give
                    	// "Audio460650/playlist_91/a.mp3".
                    	String folder = playlist != null ? playlist.folder : "Audio460650/playlist_91";
                    	if ((folder != null) && ! "".equals(folder)) uri = folder +"/" + uri;

                    	// openFd throws IOException when the asset is missing or stored
                    	// compressed; the catch below then shows the dialog without metadata.
                    	task.execute(getAssets().openFd(uri));
					}
					catch (IOException e)
					{
						e.printStackTrace();

						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null)
						{
							// Both the removal and the fallback dialog are posted, so they run
							// after onPrepareDialog returns.
							handler.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(item, TrackMetadata.empty());
                                    }
                                });
						}
                    }
					break;
				}

				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{ item.uri });
				break;
			}
		}
	}

	private SharedPreferences getPrefs()
    {
		return getSharedPreferences(PREFS_FRAGMENT_TAG, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the position from the service and reschedules itself on the seek bar only while the
	 * service is playing, so the loop ends on its own on pause or stop. onStop clearing seekBar
	 * also ends it at the next run.
	 */
	private final Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
        {
			if (audioService == null) return;
			if (seekBar == null) return;
			int position = audioService.getCurrentPosition();
			if (position != -1)
            {
            	seekBar.setProgress(position);
            	setCurrentTimeText(TimeFormatter.format(position));
			}
			else
            {
            	// With -1 the bar receives -1, which ProgressBar clamps to 0, while the label
            	// shows 0:00.
            	seekBar.setProgress(position);
            	setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
            {
                /*
                 * Re-run this task every second
                 */
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

    /**
     * Stops the blink and forces the label visible, since the blink may have stopped on its hidden
     * phase.
     */
    private void showCurrentTime()
    {
		if (blinkTimer == null) return;
		if (currentTimeView == null) return;
		
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setCurrentTimeText(String timeString)
    {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}
	
	private void setTotalTimeText(String timeString)
    {
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
        {
			totalTimeView.setText(timeString);
		}
	}
	
	/*
	 * True if the audio service is playing this activity's playlist
	 */
	private boolean isPlayingThisPlaylist()
	{
        // Playback state is not checked: a stopped or paused service holding this playlist also
        // counts.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}	
	
	/**
	 * The pause button shows only when asked for and the service holds this playlist; otherwise
	 * the play button shows, so whenever both are found exactly one is visible.
	 */
	private void setPlayPauseVisible(boolean showPauseButton)
    {
		boolean showPause = showPauseButton && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
        {
			if (showPause)
            {
				// hide the play button
				playButton.setVisibility(View.GONE);
			}
            else
            {
				// show the play button
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
        {
			if (showPause)
            {
				// show the pause button
				pauseButton.setVisibility(View.VISIBLE);
			}
            else
            {
				// hide the pause button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * statusText is updated even if the view is missing, so later checks against the no-track text
	 * see the latest value.
	 */
	private void setTrackTitle(String titleText)
    {
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
        {
			trackTitleView.setText(titleText);
		}
	}
	
	/**
	 * Without a title the uri alone is used. With one, a parenthesised suffix lists item.album,
	 * item.year and item.artist in that order, skipping empty ones, and remote items append their
	 * uri. Example: title "Song", album "A", empty year, artist "B" gives "Song (A, B)"; the
	 * result is always wrapped in the listening_to string.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String finalTitle = "";
		if (item != null)
		{
			String title = item.title;
			if ((title == null) || (title.length() == 0))
            {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
                {
					finalTitle = item.uri;
				}
			}
            else
            {
				String author = item.album;
				String album = item.year;
				String pubDate = item.artist;
				boolean hasAuthor = (author != null) && (author.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
				if (hasAuthor || hasAlbum || hasPubDate)
				{
					title += " (";
					if (hasAuthor)
					{
						title += author;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasPubDate)
						{
							title += ", " + pubDate;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasPubDate)
							{
								title += ", " + pubDate;
							}
						}
						else
						{
							if (hasPubDate)
							{
								title += pubDate;
							}
						}
					}
					title += ")";
				}

				finalTitle = title;
				if (item.isRemote())
				{
					if (finalTitle.length() > 0)
					{
						finalTitle += " ";
					}
					finalTitle += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, finalTitle);
	}
	
	/**
	 * Tests whether or not the device has telephony capability.
	 */
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    /**
     * Inflates the options menu, keeps or drops the share and refresh items, and if refresh
     * progress was asked for before the menu existed, starts it now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /*
         * Inflate the menu; this adds items to the action bar if it is present.
         */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered here so startRefreshProgress and stopRefreshProgress can
        // expand and collapse it later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}


	/**
	 * Before each display, checks the submenu entries matching the current shuffle and repeat
	 * modes; an entry that findItem cannot find is skipped.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Set the checked radio group items in the Mode submenus.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) subitem.setChecked(true);
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null)
		{
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
                {
					case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
					case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
					default:
						break;
                }
				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) subitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean itemHandled = false;
        // The list row is saved first so the adapter refresh after expansion can scroll back to
        // it.
        if (id == R.id.refresh)
        {
            saveListPosition();
            expandPlaylist();
            itemHandled = true;
    		getEventKey();
            getString(R.string.Audio460650_activity_title);
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
        }
        else if (id == R.id.share)
        {
            String shareText = "";
            // Share text prefers the prepared service's now-playing text, plus the uri for a
            // remote current item; without a prepared service it is built from the local current
            // track, and the app name is the last fallback.
            if ((audioService != null) && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && ! nowPlaying.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                shareText = buildTrackTitle(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);
            itemHandled = true;
        }
        else
        {
            switch (id)
            {
                case R.id.repeat_mode_off:
                    // The repeat entries need a playlist before they count as handled; otherwise
                    // they fall through to the superclass.
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        itemHandled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        itemHandled = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        itemHandled = true;
                    }
                    break;
                // The shuffle entries do not set itemHandled, so after changing the mode they are
                // also passed to the superclass.
                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    itemHandled = true;
                    break;
            }
        }
        if (itemHandled)
        {
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Below API level M the check passes without asking, as the write-settings grant is only
	 * checked at runtime from M onward.
	 */
	private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * Storage permission request codes, also used as the pending sound kind and mapped to
	 * setAsSound types 1, 2 and 4.
	 */
	private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Remembers the request, then sets the sound at once if storage writing is granted, or asks
	 * for it, first showing a rationale dialog when the platform says one is due. The request code
	 * is the sound kind, so onRequestPermissionsResult can finish the job.
	 */
	private void requestStorageAndSet(final int sound_type, int track_index)
	{
        pendingSetType = sound_type;
        pendingTrackIndex = track_index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio460650.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSetType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSetType = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSetType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound_type);
			}
		} else {
			// Permission already granted; set the sound right away.
			switch (sound_type)
			{
				case STORAGE_PERMISSION_FOR_RINGTONE:
					setAsSound(track_index, 1);
					break;
				case STORAGE_PERMISSION_FOR_NOTIFICATION:
					setAsSound(track_index, 2);
					break;
				case STORAGE_PERMISSION_FOR_ALARM:
					setAsSound(track_index, 4);
					break;
			}
			// The pending values are cleared as soon as the sound is set; in the asking paths they
			// stay until the permission result or a cancel.
			pendingSetType = -1;
			pendingTrackIndex = -1;
        }
    }

	/**
	 * Explains the need, then opens the system write-settings screen for this package; the outcome
	 * is handled in onActivityResult under WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(final int sound_type, int track_index)
	{
		pendingSetType = sound_type;
		pendingTrackIndex = track_index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
							return;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSetType = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingSetType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen's result code is not used; canWriteSettings is checked again
		// instead, because the user may leave that screen either way.
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings())
				{
					if ((pendingSetType != -1) && (pendingTrackIndex != -1))
					{
						requestStorageAndSet(pendingSetType, pendingTrackIndex);
					}
				}
				else
				{
					pendingSetType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each granted storage request sets the remembered track as the matching sound; a denied
        // or empty result does nothing more. The pending values are cleared for every request
        // code, including ones passed to the superclass.
        switch (requestCode)
        {
            case STORAGE_PERMISSION_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
					setAsSound(pendingTrackIndex, 1);
                }
                break;

			case STORAGE_PERMISSION_FOR_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, 2);
				}
				break;

			case STORAGE_PERMISSION_FOR_ALARM:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, 4);
				}
				break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
		pendingSetType = -1;
		pendingTrackIndex = -1;
    }
}
