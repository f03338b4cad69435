/*
 * Shows one playlist in a RecyclerView under a music control bar, and drives playback by binding
 * to AudioService and sending it play, pause, stop, next and previous intents. The playlist is
 * built in onCreate from resource arrays, or, when it is expandable, comes from
 * Audio460600_PlaylistManager, which loads, expands or saves it through a shared static playlist
 * and answers with local broadcasts. A bound AudioCacheService keeps download records, and
 * PlaylistCacheTask brings them in line with the files on disk and the service's playback state.
 * Shuffle and repeat modes are stored in SharedPreferences and copied onto both this activity's
 * playlist and the service's playlist. Context menu actions show a track info dialog, share text,
 * manage cached copies, or set a track as ringtone, notification or alarm sound once the needed
 * permissions are granted.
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

/**
 * This activity displays and plays a playlist.
 */
public class Audio460600 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	static private boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    static private MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    private int controlsColor;            // background color of the music controls
    private String trackTitleText;        // track title
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * Starts at -1 and is filled once in onCreate from AppTheme.getThemeId; it is read only as the
     * argument to AppTheme.getAppName for fallback share text. Local parameters with the same name
     * in playTrack, setAsRingtone and onContextItemSelected hide this field, which is why the
     * share code writes this.selectedIndex.
     */
    int selectedIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a recreated dialog opens at the same place.
     */
    int trackInfoScrollY; 
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup returned empty metadata; isChangedFrom
     * compares against it so the same stream is not queried again, and it is saved under
     * "LastBad7Html" across recreation.
     */
    volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
    private boolean cacheBound;                     // true if we bound to AudioCacheService
    /**
     * Together with pendingRequestType this carries a sound request across a permission dialog or
     * the system settings screen: the code is the action (1 ringtone, 2 notification, 3 alarm) and
     * the type is the playlist index. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    // User interface, etc.
    private PlayerType playerType = PlayerType.STREAM;   // the type of stream currently playing
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    private boolean refreshProgressShowing;
    private boolean needRefreshAction;
    private Toast toast = null;
    /**
     * Both start as the same ARGB value and are replaced by applyThemeColors; themeColor tints
     * active controls and dimColor tints inactive mode indicators.
     */
    private int themeColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    // Playlist to support us
    private Playlist playlist;
	private PlaylistLoader loadingTask;

	// Audio Service and UI control
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, whereas serviceBound only turns true in
     * onServiceConnected; onStart checks both so a bind still in flight is not repeated, and
     * onStop unbinds only when this is set.
     */
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Config settings
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
	private boolean showShareButton = true;

    /**
     * Flipped by the blink runnable so each tick alternates the current time view between visible
     * and invisible.
     */
    private boolean textVisible = false;
    
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as dialog
     * removal from task callbacks, run on the UI thread.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; it is consumed
	 * once, either here on service connection or in refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Bridges the bound AudioService into this activity: it keeps the service reference, refreshes
	 * the player UI, decides which playlist wins, and runs any pending auto play. Nothing that
	 * needs audioService can work before this runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
        	// We've bound to an instance of AudioService, cast the IBinder and
        	// get a reference to the AudioService instance
        	ServiceBinder binder = (ServiceBinder)service;
            // The null checks below allow this reference to yield null even after a successful
            // bind.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Update the UI to reflect the service state
            updatePlayerUi();
            
        	// A paused track of this playlist shows a blinking time, the same cue the Paused
        	// broadcast sets, so it must be started here too when the activity attaches to an
        	// already paused service.
        	if ((audioService != null) && isPlayingThisPlaylist())
        	{
        		// Is 'this' playlist playing?
        		if (audioService.getState() == AudioService.PlaybackState.Paused)
        		{
        			// If paused, start blinking the current time view
					startBlinking();
        		}
        	}

        	if ((playlist != null) && (audioService != null))
            {
            	// Check the service playlist: If it has contents, use it in preference
            	// to this activity's playlist. Otherwise, give it our playlist.
            	Playlist sp = audioService.getPlaylist();
            	// A non-empty service playlist takes priority because it carries the live playback
            	// position; it replaces ours only when isSamePlaylist says both describe the same
            	// list, otherwise the service keeps playing its own list untouched.
            	if ((sp != null) && (sp.size() != 0))
            	{
                	if (playlist.isSamePlaylist(sp))
                	{
	            		// The service is playing a playlist we know about, let's use it
	                	playlist = sp;
	                	// Resets the start position to 0 and clears auto play, the same pair of
	                	// steps used wherever this activity hands a playlist to the service.
	                	audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
		        		// The adapter must be pointed at the adopted object too, or the list would
		        		// keep drawing the replaced playlist's current index and states.
		        		PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if (pa != null)
							pa.setPlaylist(sp);
                	}
            	}
            	else
            	{
            		// The service playlist is empty: Give service our playlist instead.
            		audioService.setPlaylist(playlist);
            		audioService.startPosition = 0;
					audioService.setAutoPlay(false);
            	}

            	// Auto play only starts when the service is stopped, or paused on a different
            	// playlist; a paused track of this same playlist is left alone so it can resume
            	// where it was. Either way the index is consumed so a later reconnect does not
            	// replay it.
            	if (autoPlayTrackIndex >= 0)
            	{
            		if (audioService.isStopped() || (audioService.isPaused()
            				&& !playlist.isSamePlaylist(audioService.getPlaylist())))
            		{
            			playTrack(autoPlayTrackIndex);
            		}
            		autoPlayTrackIndex = -1;
					pendingPlaylistRefresh = false;
            	}
            	else if (pendingPlaylistRefresh)
            	{
            		playTrack(0);
					pendingPlaylistRefresh = false;
            	}
            }
   			// Runs even without a playlist or service, since the mode getters fall back to saved
   			// preferences and then to OFF and SEQUENTIAL.
   			updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
        	// Audio service went away for some reason
            serviceBound = false;
        }
    };

    /**
     * Keeps a reference to the cache service and, once connected, starts the reconciliation task,
     * which needs audioCacheService to be set before it can do anything.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
        	// We've bound to an instance of our cache service, let's keep a reference
        	ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            
            // The cache is switched to the shared "audio_cache.dat" first, and records from this
            // activity's own older cache file are then merged into it and that file deleted, so
            // the task below sees the combined records.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460600_cache.dat");
            // A fresh task per connection, given this activity explicitly because it reads
            // playlist and service fields directly; onStop cancels it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio460600.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
        	// Audio cache service went away for some reason
            cacheBound = false;
            loadingTask = null;
        }
    };

    // Toggles the visibility of the current time view while paused
    private BlinkTimer blinkHandler = new BlinkTimer( new Runnable()
    {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
			    currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);

			    textVisible = !textVisible;
			}
		}
    } );

    // Start showing refresh progress
    private void startRefreshProgress()
    {
		// When the options menu has not been created yet there is no item to expand, so the
		// request is remembered in refreshProgressShowing and onCreateOptionsMenu starts it once
		// the refresh item exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShowing = false;
		}
		else
			refreshProgressShowing = true;
    }
    
    // Stop showing refresh progress
    private void stopRefreshProgress()
    {
		// The flag is cleared in both cases so a later menu creation does not restart progress
		// that has already ended.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshProgressShowing = false;
	}

    /**
     * Update the seekbar and other "player" UI items to reflect the current state of things.
     */
    private void updatePlayerUi()
    {
		// Looked up again on every call because onStop clears the seekBar field and the controls
		// may be inflated after first use.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
        	// With no service, or a service playing some other playlist, the controls fall back to
        	// an idle look: disabled seek bar, 0:00 times, the no-track title and no blinking.
        	if ((audioService == null) || ( ! isPlayingThisPlaylist()))
        	{
        		seekBar.setEnabled(false);
        		seekBar.setProgress(0);
        		updatePlayPauseButtons(false);
        		setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
    			setTrackTitle(getString(R.string.no_track));

    			stopBlinking();
    			
    			RecyclerView.Adapter rla = recyclerView.getAdapter();
    			if (rla != null)
    				rla.notifyDataSetChanged();
        	}
        	else
        	{
        		seekBar.setEnabled(true);
        		// Duration and position are only asked for once the player is prepared; before
        		// that the bar is enabled but stays at 0.
        		if (audioService.isPrepared())
        		{
	            	seekBar.setMax(audioService.getDuration());

	            	// Make sure we have a track title
	            	if (titleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track)))
	            		setTrackTitle(audioService.getNowPlayingText());

	           		// -1 means the service has no position yet, shown as 0:00.
	           		int position = audioService.getCurrentPosition();
	            	if (position != -1)
	            	{
	            		seekBar.setProgress(position);
	            		setCurrentTimeText(TimeFormatter.format(position));
	            	}
	            	else
	            	{
	            		seekBar.setProgress(0);
	            		setCurrentTimeText("0:00");
	            	}

	            	int total = audioService.getDuration();
	            	setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");
	            	
		            if (audioService.isPlaying())
		            {
						// Starts the one-second refresh loop; progressRunnable posts itself again
						// only while the service keeps playing, so the loop ends on its own when
						// playback stops.
						seekBar.postDelayed( progressRunnable, 1000 );
		            }
        		}
	            else
	            {
	            	seekBar.setProgress(0);
	            }
        		
	            // Set the seekbar listener
	            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            	{
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch )
                    {
                        if (fromTouch && (audioService != null))
                        {
                    		if (isPlayingThisPlaylist())
            					audioService.seekTo(progress);

                    		setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

	            updatePlayPauseButtons(audioService.isPlaying());
        	}
    	}
    }
    
    // Show the pause button while this playlist is playing, otherwise the play button
    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	// The pause button shows only while playing and only for this playlist, so a service busy
    	// with another list still shows play here.
    	boolean show = isPlaying && isPlayingThisPlaylist();

    	if (playButton == null)
    		playButton = (ImageButton)findViewById( R.id.play );
    	
    	if (playButton != null)
    	{
    		if (show)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}

    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById( R.id.pause );
    	
    	if (pauseButton != null)
    	{
    		if (show)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
    }

    /**
     * Marks the index as current on this playlist, fetches the row's item through the adapter,
     * hands the playlist to the service and starts it with a TRACK_INDEX extra. If the adapter has
     * no item or the service is not yet connected, only the index change happens.
     */
    private void playTrack( int selectedIndex )
    {
    	if (playlist != null)
    		playlist.setCurrentIndex(selectedIndex);

    	AudioItem item = null;

    	PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
		if (pa != null)
			item = (AudioItem)pa.getItem(selectedIndex);

		// Do we have an item to play?
        if ((item != null) && (audioService != null))
        {
			audioService.setPlaylist(playlist);
        	audioService.startPosition = 0;
			audioService.setAutoPlay(false);

        	// Create an explicit intent to start the audio service
            Intent startIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            startIntent.putExtra( "com.mivorio.dev717264.app887919.extra.TRACK_INDEX", selectedIndex );
            // The service is started as well as bound, so playback can outlive this activity's
            // binding; the same intent is then used for binding when needed.
            startService( startIntent );

    		// Cleared so setTrackTitle looks the view up again, and updatePlayerUi treats the
    		// title as missing and refreshes it from the service.
    		titleView = null;
            if ( ! serviceBound )
            {
                // Bind to the service if not bound already
            	bindRequested = true;
                bindService( startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                // Service was already bound, so update our UI without delay
                updatePlayerUi();
            }
        }
    }

    /**
     * Lazily finds the view on first use, and is a no-op while the layout lacks it.
     */
    private void setCurrentTimeText( String time )
    {
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById( R.id.time_current );
    	
    	if (currentTimeView != null)
    		currentTimeView.setText( time );
    }

    private void setTotalTimeText( String time )
    {
    	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById( R.id.time_total );
    	
    	if (totalTimeView != null)
    		totalTimeView.setText( time );
    }

    /**
     * The text is kept in trackTitleText even when the view is missing, so it can be saved under
     * "StatusText" and restored.
     */
    private void setTrackTitle( String title )
    {
    	trackTitleText = title;
    	
    	if (titleView == null)
    		titleView = (TextView)findViewById( R.id.track_title );
    	
    	if (titleView != null)
    		titleView.setText( title );
    }

    /**
     * Copies the service position into the seek bar and time label once a second while playing,
     * formatted by TimeFormatter.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress( position );
                        String positionStr = TimeFormatter.format( position );
                        setCurrentTimeText( positionStr );
                    }
                    else
                    {
                        // A -1 position is passed through to the seek bar, which clamps it to its
                        // minimum, while the label shows 0:00.
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }
                    
                    if (audioService.isPlaying())
                    	seekBar.postDelayed( progressRunnable, 1000 );
                }
            }
        }
     };

    // Stop blinking the current time view
    private void stopBlinking()
    {
        // Disable the blinker
		if ((blinkHandler != null) && (currentTimeView != null))
		{
			blinkHandler.stop();
		    currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    // Start blinking the current time view
    private void startBlinking()
    {
		if (blinkHandler != null)
			blinkHandler.start();
    }

    /**
     * Both indicators are drawn from the effective modes, meaning the saved preference first, then
     * the playlist or service.
     */
    private void updateModeIndicators()
    {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
    }

    private void resetSeekBar()
    {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById( R.id.seekbar );

    	if (seekBar != null)
    		seekBar.setProgress( 0 );

    	setCurrentTimeText("0:00");
    }

    /**
     * Builds share text: the title followed by whichever of album, artist and year exist in
     * parentheses, then the uri for remote items. For example, title "Song", album "A", no artist
     * and year "1999" gives "Song (A, 1999)"; a remote item appends " " and its uri. With no title
     * it uses the uri alone, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
    	String text = "";

    	if (item != null)
    	{
    		if (item.title != null && item.title.length() > 0)
    		{
    			String title = item.title;
    			String album = item.album;
    			String artist = item.artist;
    			String year = item.year;
    			boolean gotAlbum = false;
    			boolean gotArtist = false;
    			boolean gotYear = false;
    			
    			if ((album != null) && album.length() > 0)
    				gotAlbum = true;
    			
    			if ((artist != null) && (artist.length() > 0))
    				gotArtist = true;
    			
    			if ((year != null) && (year.length() > 0))
    				gotYear = true;

    			// if there seems to be more info
    			if (gotAlbum || gotArtist || gotYear)
    			{
    				title += " (";

    				if (gotAlbum)
    				{
    					title += album;
    					
    					if (gotArtist)
    						title += ", " + artist;

    					if (gotYear)
    						title += ", " + year;
    				}
    				else if (gotArtist)
    				{
    					title += artist;

    					if (gotYear)
    						title += ", " + year;
    				}
    				else if (gotYear)
    				{
    					title += year;
    				}
    				
    				title += ")";
    			}

    			if (item.isRemote())
    			{
    				if (title.length() > 0)
    					title += " ";

    				title += item.uri;
    			}
    			
    			text = title;
    		}
    		else if ((item.uri != null) && (item.uri.length() > 0))
			{
    			text = item.uri;
			}
    	}
		return getString(R.string.listening_to, text);
    }

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it dim; SHUFFLE keeps the current icon and
	 * tints it with the theme color; any other value resets the icon and dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;

			case SHUFFLE:
				color = themeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist, reshuffling it on SHUFFLE, then to the service's
	 * playlist, and persists it under "PLAYLIST_MODE". The service list is only reshuffled when
	 * its order differs from ours; when both fields point at the same object hasSameOrder is true,
	 * so it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist sp;
		if (audioService != null)
			sp = audioService.getPlaylist();
		else
			sp = null;

		if (sp != null)
		{
			sp.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !sp.hasSameOrder(playlist) : true))
				sp.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Maps OFF to the plain repeat icon dimmed, ONE_TRACK to the single-track icon in the theme
	 * color, and ALL_TRACKS to the plain icon in the theme color; the final setColorFilter sets
	 * the tint for all three.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = dimColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = themeColor;
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the mode to the service first, then mirrors it on this playlist, the indicator and the
	 * "REPEAT_MODE" preference; the toast is only shown for a non-empty message, so menu callers
	 * pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One Toast is reused so rapid taps on the mode buttons replace its text instead of queueing a
	 * series of toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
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

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist sp = audioService.getPlaylist();
			if (sp != null)
			{
				Playlist.prepare();
				if ( ! sp.matches(playlist))
				{
					if ( ! sp.isSamePlaylist(newPlaylist))
						return;

					// The service is playing a matching playlist
					int serviceIndex = sp.getCurrentIndex();
					// For example, the service list says index 3 but its item 3 is not the item
					// actually playing: the playing item is then looked up in the new playlist,
					// first as an item and then by its uri, and a miss leaves -1.
					if ((serviceIndex == -1) || ( ! AudioItem.areSame(sp.getItem(serviceIndex), audioService.getCurrentItem())))
					{
						// Current tracks don't match--find the service track in the new playlist
						AudioItem si = audioService.getCurrentItem();
						if (si != null)
						{
							serviceIndex = newPlaylist.indexOf(si);
							if (serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUri(si.uri);
						}
						else
						{
							serviceIndex = -1;
						}
					}

					// An index not found (-1) or out of range leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}

				// Copies the service's playback state so the new list shows the same playing or
				// paused status as the old one.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * -1 means no accent was supplied, so the text color of the toolbar theme is used; if that
	 * theme attribute is 0, themeColor keeps its previous value. dimColor is derived from
	 * themeColor through the theme's secondary color, or equals it when there is no toolbar theme.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}

		dimColor = themeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(themeColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(themeColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// The mode indicators get the dim tint here; updateModeIndicators later recolors whichever
		// mode is active.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(themeColor);
	}

	/**
	 * The first call creates the adapter; later calls only swap the playlist in, keeping the
	 * adapter. It then restores the saved scroll position and, if the service is connected, runs a
	 * pending auto play with the same rule as the service connection.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460600));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null)
				pa.setPlaylist(playlist);
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else
			{
				// Without a pending refresh there is nothing to start, and the early return keeps
				// pendingPlaylistRefresh as it was.
				if ( ! pendingPlaylistRefresh)
					return;

				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
					playTrack(0);
			}
			pendingPlaylistRefresh = false;
		}
	}

	/**
	 * A named preference file for playback modes, separate from the per-activity file that
	 * getPreferences uses for list position and player state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; since getSavedRepeatMode supplies OFF when nothing is stored, the
	 * playlist and service fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// constant, so only mode.name() values may be written under "REPEAT_MODE".
		return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls back to the first fully visible row stored by saveListPosition, or to row 0 when
	 * nothing has been stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Returns NO_POSITION when no row is fully visible, for example an empty list or a row
			// taller than the view; that case is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					// The player state and current index are stored beside the scroll position
					// under "playerState" and "currentTrack" when a playlist exists.
					editor.putInt("listIndex", position);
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
	 * The main gate for UI updates and broadcasts: true only when both sides exist and the
	 * service's playlist is the same playlist as ours.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
	@Override
    protected final void applyColors( int background, int accent )
    {
        // -1 leaves the control bar's background untouched while the accent is still applied.
        if (background != -1)
        {
            controlsColor = background;

            LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
            if (musicControls != null)
            	musicControls.setBackgroundColor( controlsColor );
        }

        applyThemeColors(accent);
    }

	@Override
	public final void onItemClick(int item)
	{
		// Negative positions, such as a recycled row with no position, are ignored.
		if (item < 0)
			return;
		
		playTrack(item);

		String eventName = buildEventName();
		String category = getString(R.string.Audio460600_activity_title);
	}

	/**
	 * Each menu entry carries the playlist index as its item id and the action as its group id (6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
	 * The ringtone entry appears only on devices that report a phone.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int item )
	{
		if ((playlist != null) && playlist.isValidIndex(item))
		{
			AudioItem track = playlist.getItem(item);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				
				menu.add(6, item, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasCellularPhone())
				menu.add(1, item, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationOption)
				menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
			
			if (showAlarmOption)
				menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareOption)
				menu.add(4, item, 0, R.string.audio_context_menu_share);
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

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio460600_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ad visibility is decided by the shared static gate.
		return adHelper.isAllowed(this, "none");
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
    	AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// If permission is now granted, the remembered sound request resumes; otherwise it is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRequestType != -1))
					requestSetSound(pendingRequestCode, pendingRequestType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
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
    public void onClick( View v )
    {
		// Play hands the playlist to the service and starts it at the playlist's current index;
		// pause and stop send the matching service actions. Previous and next go to the service
		// only when it is playing this playlist; otherwise they move the local current index and
		// redraw the list.
		if (v != null)
		{
	    	int viewId = v.getId();
	    	
	    	if (viewId == R.id.play)
	    	{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Create an explicit intent to start the audio service
				    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                // With no playlist the track index falls back to 0.
	                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				    startService(intent);
	
					String eventName = buildEventName();
					String category = getString(R.string.Audio460600_activity_title);
				}
	    	}
	    	else if (viewId == R.id.pause)
	    	{
	    		if (audioService != null)
	    		{
	    		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
				}
	    	}
	    	else if (viewId == R.id.stop)
	    	{
	    		if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
				}
	    	}
	    	else if (viewId == R.id.prev)
	    	{
	            if (isPlayingThisPlaylist())
	            {
	                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	            else if (playlist != null)
	            {
	            	playlist.previous();
	            	RecyclerView.Adapter rla = recyclerView.getAdapter();
	            	if (rla != null)
	            		rla.notifyDataSetChanged();
	            }
	            else
	            {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	    	}
	    	else if (viewId == R.id.next)
	    	{
	            if (isPlayingThisPlaylist())
	            {
	                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
	            else if (playlist != null)
	            {
	            	playlist.next(Playlist.AdvanceReason.MANUAL);
	            	RecyclerView.Adapter rla = recyclerView.getAdapter();
	            	if (rla != null)
	            		rla.notifyDataSetChanged();
	            }
	            else
	            {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	    	}
	    	else if (viewId == R.id.indicator_shuffle)
	    	{
				// Shuffle flips between its two modes, starting from the effective mode rather
				// than the icon's look.
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					playlistMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
				}
	    	}
	    	else if (viewId == R.id.indicator_repeat)
	    	{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
				// its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
	    	}
		}
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the playlist index set by onCreateItemContextMenu; -1 means an entry not
        // built there, which goes to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1)
        	return super.onContextItemSelected( item );

        switch (item.getGroupId())
        {
        // Track info keeps the item in pendingTrackItem and shows the progress dialog;
        // onPrepareDialog for id 3 then starts the actual lookup.
        case 6:
	    	if (playlist != null)
			{
				AudioItem ai = playlist.getItem(selectedIndex);
				if (ai != null)
				{
					pendingTrackItem = ai;
					showDialog(3);
				}
			}
        	return true;

        case 1:
        	// Each sound action runs at once when system settings may be written, otherwise it
        	// first asks for that right; the action number doubles as the later permission request
        	// code.
        	if (showRingtoneOption)
        	{
	            if (canWriteSettings())
	            	requestSetSound(1, selectedIndex);
	            else
	            	requestWriteSettings(1, selectedIndex);
        	}
            return true;

        case 2:
        	if (showNotificationOption)
        	{
	            if (canWriteSettings())
	            	requestSetSound(2, selectedIndex);
	            else
	            	requestWriteSettings(2, selectedIndex);
        	}
            return true;

        case 3:
        	if (showAlarmOption)
        	{
	            if (canWriteSettings())
	            	requestSetSound(3, selectedIndex);
	            else
	                requestWriteSettings(3, selectedIndex);
        	}
            return true;

        case 4:
        {
        	if (showShareOption)
        	{
				String shareText = "";
				Intent shareIntent = null;

				AudioItem item2 = null;

				if (playlist != null)
				{
					item2 = playlist.getItem(selectedIndex);
					if (item2 != null)
					{
						shareText = buildNowPlayingText(item2);

						// Fallback text built from the app name for the theme id in the
						// selectedIndex field.
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppTheme.getAppName(this, this.selectedIndex));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
        	}

			return true;
        }
        
        // Play Now builds a PendingIntent that tells AudioService to play this index once the
        // cache has the file, with the playlist id, the manager's action prefix, the title and a
        // nested PendingIntent that reloads the playlist. Both PendingIntents take fresh
        // IdGenerator codes, since a PendingIntent with the same request code and an equal intent
        // would otherwise be matched to an existing one.
        case 11:
            // Play Now
        	if (playlist != null)
            {
            	AudioItem item2 = playlist.getItem( selectedIndex );
            	// Only downloadable items that are not live streams can be fetched into the cache.
            	if ((item2 != null) && item2.isDownloadable() && ( ! item2.type.isLiveStream()))
            	{
					int intentId1 = IdGenerator.next();
    				String title1 = item2.title;

	                // Intent that plays the track once it is available
	                Intent autoPlayIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
	                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", selectedIndex);
	                autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
	                if (playlist != null)
	                	autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
					autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460600_PlaylistManager.getActionPrefix());

	                if ((title1 != null) && ( ! title1.isEmpty()))
	                	autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title1);

					Intent playlistLoadIntent =	Audio460600_PlaylistManager.createLoadIntent(this, "Audio460600_playlist.json");
					autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

					PendingIntent pending = PendingIntent.getService(this, intentId1, autoPlayIntent, 0);
					if (pending != null)
					{
    	                // When the cache service is bound it is called directly; otherwise the
    	                // same download with auto play is requested by intent, which also starts
    	                // the service.
    	                if (audioCacheService != null)
    	                {
    	                	audioCacheService.download(item2.uri, false, true, pending);
    	                }
    	                else
    	                {
    	                    Intent playRequest = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	                    playRequest.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
	        	            playRequest.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
	        	            playRequest.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pending);
	        	            startService(playRequest);
						}

    	                buildEventName();
    	                getString(R.string.Audio460600_activity_title);
					}
					else
					{
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
            	}
            }
        	return true;

        case 12:
            // Enqueue
        	if (playlist != null)
            {
            	AudioItem item2 = playlist.getItem( selectedIndex );
            	// Enqueue queues a download without auto play, by direct call when bound or by
            	// intent when not.
            	if ((item2 != null) && item2.isDownloadable() && ( ! item2.type.isLiveStream()))
            	{
	                if (audioCacheService == null)
	                {
	                    Intent playRequest = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                    playRequest.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item2.uri);
	                    playRequest.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
	                    startService(playRequest);
	                }
	                else
	                {
	                	audioCacheService.queueDownload(item2.uri);
	                }
            	}
            }
        	return true;

        case 13:
            // Download for Later
        	if ((playlist != null) && (audioCacheService != null))
        	{
        		AudioItem item2 = playlist.getItem( selectedIndex );
        		if (item2 != null)
        			audioCacheService.cancelDownload(item2.uri);
        	}
        	return true;

        case 14:
        case 15:
        	playTrack(selectedIndex);
        	buildEventName();
        	getString(R.string.Audio460600_activity_title);
        	return true;

        case 16:
            if ((audioService != null) && (playlist != null))
            {
            	// Pause and stop (16 and 17) act only when the chosen row is the current track of
            	// the playlist the service is playing; for any other row they do nothing.
            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(selectedIndex)))
            	{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent toggleIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
		            startService( toggleIntent );
            	}
            }
        	return true;

        case 17:
            // Stop
            if ((audioService != null) && (playlist != null))
            {
            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
            	{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent toggleIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
		            startService( toggleIntent );
            	}
            }
        	return true;
            
        case 18:
            // Delete from Cache and Device
        	{
    			boolean resetAdapter = false;

    			// If the row is the playing track it is first rewound to 0; in both cases the
    			// cached size is set to 0 when the cache service is bound, and the list is redrawn
    			// only if something changed.
    			if ((audioService != null) && (playlist != null))
            	{
            		// If this item is playing, stop and release player
            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
            		{
    					audioService.startPosition = 0;
            			audioService.setAutoPlay(false);
            			audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
						resetAdapter = true;
            		}
            		else if (audioCacheService != null)
					{
                    	audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
						resetAdapter = true;
					}
            		
            		if (resetAdapter)
                    {
						RecyclerView.Adapter rla = recyclerView.getAdapter();
						if (rla != null)
							rla.notifyDataSetChanged();
                    }
            	}
            }
            return true;
            
        case 19:
            // Delete From Cache
        	{
				// Deletes the cached copy directly when the cache service is bound, otherwise by a
				// DELETE intent to that service.
				if (playlist != null)
				{
		            Intent deleteRequest = null;
					AudioItem item1 = playlist.getItem(selectedIndex);
					if (item1 != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(item1.uri);
						}
						else
						{
							deleteRequest = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteRequest.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
						}
						
			            if (deleteRequest != null)
				            startService( deleteRequest );
					}
				}
            }
            return true;
        }
        
   		return super.onContextItemSelected( item );
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460600_activity_title);

		// The controls must be inflated before the buttons below are looked up. With NO_ID the
		// inflated view keeps the id from its own layout rather than taking one from the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The list and its layout manager are set up before any playlist work, because
		// refreshPlaylistView and restoreListPosition need them.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (selectedIndex == -1)
			selectedIndex = AppTheme.getThemeId(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// A saved pendingTrackItem means a track info lookup was running, which also counts as
			// restoring track info, so the playlist load below uses max age 0 instead of the usual
			// one.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitleText = savedInstanceState.getString("StatusText");
			if (trackTitleText != null)
				setTrackTitle(trackTitleText);

			refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto play is read only on a fresh start, so a recreated activity does not replay the
		// track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlaylistRefresh = false;

		// When the manager is not already loading, an expandable playlist is loaded from
		// "Audio460600_playlist.json" with a max age of 86,400,000 ms (24 hours); a fixed playlist
		// is built at once from the track resource arrays.
		if ( ! Audio460600_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460600_track_types, R.array.Audio460600_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(( ! showingTrackInfo && ! restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio460600/playlist_44";
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio460600_track_files, R.array.Audio460600_track_titles, R.array.Audio460600_track_descriptions, R.array.Audio460600_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already running and its broadcast will deliver the playlist; the flags are
			// recomputed only on a fresh start, since a recreated activity restored them from the
			// bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460600_track_types, R.array.Audio460600_track_files);

			if (Audio460600_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 asks applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialog 2 shows track info and is filled by onPrepareDialog; dialog 3 is the
		// indeterminate "getting info" spinner, and cancelling it cancels the running lookup and
		// removes the dialog so it is built fresh next time.
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is forced onto the action bar with its icon, or removed when the button
        // is disabled.
        if (showShareButton)
        {
			MenuItem mi;
			mi = menu.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
				if (mi != null)
				{
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        // Get a reference to the refresh menu item
        if (needRefreshAction)
        {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (refreshProgressShowing)
	    		startRefreshProgress();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
    	// Cancels any running lookup so its callback does not show dialogs on a finished activity.
    	if (trackInfoTask != null)
    	{
            trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackItem = null;

    	audioService = null;

    	blinkHandler.stop();
    	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
    	boolean continueMenuProcessing = false;

    	switch (item.getItemId())
    	{
		case R.id.refresh:
	    	// Show in-progress while we refresh
			saveListPosition();

			expandPlaylist();
			
			String eventName = buildEventName();
			String category = getString(R.string.Audio460600_activity_title);

    		break;

    	case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

    	case R.id.share:
		{
			String text = "";
			
			// A prepared service supplies the now-playing text plus the uri for remote items;
			// otherwise the playlist's current item is described, and the app name is the last
			// fallback.
			if ((audioService != null) && audioService.isPrepared())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				
		        AudioItem item1 = audioService.getCurrentItem();
		        if ((item1 != null) && item1.isRemote())
		        {
		        	if (text.length() > 0)
		        		text += " ";
		        	
		        	text += item1.uri;
		        }
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				text = buildNowPlayingText( playlist.getCurrentItem() );
			}

			if (text.length() == 0)
				text = getString( R.string.listening_to, AppTheme.getAppName(this, selectedIndex));

			Intent sendTextIntent = new Intent(Intent.ACTION_SEND);
			sendTextIntent.setType("text/plain");
			sendTextIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendTextIntent);
		}
    		break;

    	case R.id.stop:
            if ( audioService != null )
            {
                // Create an explicit intent to stop the audio service
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
    		break;

    	// Shuffle menu entries set continueMenuProcessing so the superclass also sees them; repeat
    	// entries do the same only when there is no playlist.
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		continueMenuProcessing = true;
    		break;
    		
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		continueMenuProcessing = true;
    		break;
    		
    	case R.id.repeat_mode_off:
    		if (playlist != null)
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    		else
    			continueMenuProcessing = true;
    		break;
    		
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		else
    			continueMenuProcessing = true;
    		break;
    		
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		else
    			continueMenuProcessing = true;
    		break;
    		
        default:
        	return super.onOptionsItemSelected( item );
    	}

    	if (continueMenuProcessing)
    		return super.onOptionsItemSelected( item );
    	else
    		return true;
    }

    @Override
    public void onPause()
    {
    	super.onPause();

    	// Saving here keeps the list position and player state even if the process is later
    	// killed.
    	saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2)
    	{
    		// Each optional section (artist, album, year, stream stats, description) hides its
    		// heading, separator and text when empty, and shows them otherwise, so a reused dialog
    		// never keeps a section from a previous track.
    		if (showingTrackInfo && (trackInfoView != null))
    		{
				TextView tv;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (tv != null)
    				tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
    			{
    				if (artistHeading != null)
    					artistHeading.setVisibility(View.GONE);
    				
    				if (artistLine != null)
    					artistLine.setVisibility(View.GONE);
    				
    				if (tv != null)
    					tv.setVisibility(View.GONE);
    			}
    			else
    			{
    				if (artistHeading != null)
    					artistHeading.setVisibility(View.VISIBLE);
    				
    				if (artistLine != null)
    					artistLine.setVisibility(View.VISIBLE);
    				
    				if (tv != null)
    				{
    		    		tv.setText(trackInfoArtist);
    		    		tv.setVisibility(View.VISIBLE);
    				}
    			}
    			
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
    			{
    				if (albumHeading != null)
    					albumHeading.setVisibility(View.GONE);
    				
    				if (albumLine != null)
    					albumLine.setVisibility(View.GONE);
    				
    				if (tv != null)
    					tv.setVisibility(View.GONE);
    			}
    			else
    			{
    				if (albumHeading != null)
    					albumHeading.setVisibility(View.VISIBLE);
    				
    				if (albumLine != null)
    					albumLine.setVisibility(View.VISIBLE);
    				
    				if (tv != null)
    				{
    					tv.setText(trackInfoAlbum);
    					tv.setVisibility(View.VISIBLE);
    				}
    			}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
    			{
    				if (yearHeading != null)
    					yearHeading.setVisibility(View.GONE);
    				
    				if (yearLine != null)
    					yearLine.setVisibility(View.GONE);
    				
    				if (tv != null)
    					tv.setVisibility(View.GONE);
    			}
    			else
    			{
    				if (yearHeading != null)
    					yearHeading.setVisibility(View.VISIBLE);
    				
    				if (yearLine != null)
    					yearLine.setVisibility(View.VISIBLE);

    				if (tv != null)
    				{
    					tv.setText(trackInfoYear);
    					tv.setVisibility(View.VISIBLE);
    				}
    			}
    			
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
    			{
    				if (shoutcastHeading != null)
    					shoutcastHeading.setVisibility(View.GONE);
    				
    				if (shoutcastLine != null)
    					shoutcastLine.setVisibility(View.GONE);
    				
    				if (tv != null)
    					tv.setVisibility(View.GONE);
    			}
    			else
    			{
    				if (shoutcastHeading != null)
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				
    				if (shoutcastLine != null)
    					shoutcastLine.setVisibility(View.VISIBLE);
    				
    				if (tv != null)
    				{
    					tv.setText(trackInfoShoutcast);
    					tv.setVisibility(View.VISIBLE);
    				}
    			}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
    			{
    				if (descriptionHeading != null)
    					descriptionHeading.setVisibility(View.GONE);
    				
    				if (descriptionLine != null)
    					descriptionLine.setVisibility(View.GONE);

    				if (tv != null)
    					tv.setVisibility(View.GONE);
    			}
    			else
    			{
    				if (descriptionHeading != null)
    					descriptionHeading.setVisibility(View.VISIBLE);
    				
    				if (descriptionLine != null)
    					descriptionLine.setVisibility(View.VISIBLE);
    				
    				if (tv != null)
    				{
	                    tv.setText( trackInfoDescription );
	                    tv.setVisibility( View.VISIBLE );

	                    // scroll to previous location
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null)
	        			{
			    			// Posted so the scroll happens after layout has measured the new
			    			// description; scrolling sooner would be limited by the old content
			    			// height.
			    			scrollView.post( new Runnable()
			                {
			                    @Override
			                    public final void run()
			                    {
			                        scrollView.scrollTo( 0, trackInfoScrollY );
			                    }
			                } );
	        			}
    				}
                }
    		}
    	}
    	else if (id == 3)
    	{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
	    		// A live stream is only queried when its uri differs from the last one that
	    		// failed; otherwise info is shown at once with empty metadata.
	    		if (item.type.isLiveStream())
	    		{
		            if (isChangedFrom(item.uri))
		            {
						pendingTrackItem = item;
		        		TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
		        		{
							@Override
							public void onTrackInfo(TrackMetadata metadata)
							{
								final AudioItem item2 = item;
								// Compared by reference, so only the exact object
								// TrackMetadata.empty() returns counts as a failed lookup; the uri
								// is then remembered to skip repeat queries.
								if (metadata == TrackMetadata.empty())
								{
									// Remember the failing address and show what we know
									lastBadHtml = item.uri;
									showTrackInfo( item, TrackMetadata.empty() );
									return;
								}
								showTrackInfo( item2, metadata );
							}
		        		};
						
		        		StreamInfoTask loader = new StreamInfoTask( callback );
		        		trackInfoTask = loader;
		            	loader.execute(new String[]{item.uri});
		            }
		            else
		            {
		        		showTrackInfo( item, TrackMetadata.empty() );
		            }
	    		}
	    		else
	    		{
					pendingTrackItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
	        		{
						@Override
						public void onTrackInfo(TrackMetadata metadata)
						{
							final String description = item.description;
							// For files a failed lookup just closes the spinner without showing an
							// info dialog; the removal is posted to the UI thread through the
							// handler.
							if (metadata == TrackMetadata.empty())
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post( new Runnable()
									{
										@Override
										public final void run()
										{
				                			removeDialog( 3 );
										}
									} );
								}
								return;
							}
							removeDialog( 3 );
				    		// On success the fields read by onPrepareDialog are filled, the stream
				    		// section is cleared, the scroll is reset and dialog 2 is shown.
				    		trackInfoTitle = item.title;
				    		trackInfoAlbum = metadata.album;
				    		trackInfoArtist = metadata.artist;
				    		trackInfoYear = metadata.year;
				    		trackInfoShoutcast = null;
				    		trackInfoDescription = description;
				    		trackInfoScrollY = 0;
				    		showingTrackInfo = true;
				    		showDialog(2);
							trackInfoTask = null;
							pendingTrackItem = null;
						}
	        		};

					if (item.isAsset())
					{
	                    // Find the file
	                    AssetInfoTask task = new AssetInfoTask( callback );
	                    trackInfoTask = task;
	    				try
	                    {
	                    	// Asset uris are relative to the playlist folder; for example, uri
	                    	// "x.mp3" with no playlist becomes "Audio460600/playlist_44/x.mp3".
	                    	String fileName = item.uri;
	                    	String folder = playlist != null ? playlist.folder : "Audio460600/playlist_44";
	                    	if ((folder != null) && ( ! "".equals( folder )))
	                    		fileName = folder + "/" + fileName;

	                    	AssetFileDescriptor afd = this.getAssets().openFd( fileName );
	                        task.execute(new AssetFileDescriptor[]{afd});
	                    }
	                    catch (IOException e)
	                    {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog( 3 );
									}
								});
	                    }
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask( callback );
						trackInfoTask = task;
		            	task.execute(new String[]{item.uri});
					}
	    		}
			}
            else
            {
				// Without a pending item there is nothing to look up, so the spinner is closed
				// straight away.
				if (handler != null)
					handler.post( new Runnable()
					{
	                    @Override
	                    public final void run()
	                    {
	                		removeDialog( 3 );
	                    }
					} );
            }
    	}
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Checks the radio entry matching the effective shuffle and repeat modes each time the
		// menu opens; unexpected repeat values fall back to the "off" entry.
		MenuItem smItem = menu.findItem(R.id.shuffle_mode);
		if (smItem != null)
		{
			SubMenu smm = smItem.getSubMenu();
			if (smm != null)
			{
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int resId;
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
					resId = R.id.shuffle_mode_off;
				else
					resId = R.id.shuffle_mode_on;
				MenuItem modeItem = smm.findItem(resId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		
		MenuItem rmItem = menu.findItem(R.id.repeat_mode);
		if (rmItem != null)
		{
			SubMenu rmm = rmItem.getSubMenu();
			if (rmm != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode)
				{
				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				}
				MenuItem modeItem = rmm.findItem(resId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound action number passed by requestSetSound, and
		// pendingRequestType holds the playlist index. The pending values are cleared afterwards
		// whether or not permission was granted.
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
    	// Only expandable playlists are refreshed on return: a manager status of EXPANDED triggers
    	// a new expansion, and SAVED triggers a load with the 24-hour max age.
    	if (playlistExpandable)
    	{
    		AdManager.refresh();

	    	PlaylistStatus playlistStatus = Audio460600_PlaylistManager.readStatus(this);
	    	if (playlistStatus == PlaylistStatus.EXPANDED)
	    		expandPlaylist();
	    	else if (playlistStatus == PlaylistStatus.SAVED)
			    loadPlaylist(86400000L);
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
    	super.onRestoreInstanceState(inState);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
        
    @Override
    public void onSaveInstanceState(Bundle instanceState)
    {
    	super.onSaveInstanceState(instanceState);
    	
    	if (pendingTrackItem != null)
    		instanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	
    	instanceState.putString("LastBad7Html", lastBadHtml);
    	instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	if (showingTrackInfo && (trackInfoView != null))
    	{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
		    	// The scroll offset is read live from the dialog, since it only lives in the view.
		    	trackInfoScrollY = scroll.getScrollY();
		    	instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
    	
    	instanceState.putString("TrackInfoTitle", trackInfoTitle);
    	instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	instanceState.putString("TrackInfoArtist", trackInfoArtist);
    	instanceState.putString("TrackInfoYear", trackInfoYear);
    	instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	instanceState.putString("TrackInfoDescription", trackInfoDescription);
    	instanceState.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
    	instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	// The current title text is saved so onCreate can put it back under "StatusText".
    	instanceState.putString("StatusText", trackTitleText);
    }
    
    /**
     * Called when the activity starts. Binds to the audio service and registers the receivers.
     */
    @Override
    public void onStart()
    {
        // Binds both services with BIND_AUTO_CREATE and registers the three local receivers. The
        // null checks prevent double registration; onStop clears each receiver so the next onStart
        // registers it again.
        super.onStart();

        // Restore the last player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not bound already
        if ( ! serviceBound)
        {
        	// bindRequested guards against binding twice while the first connection is still
        	// pending.
        	if ( ! bindRequested )
        	{
	    		bindRequested = true;
        		
        		Intent startIntent = new Intent( "com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class );
            	startIntent.putExtra( "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0 );
                bindService( startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        	}
        }
    	
		if ( audioServiceReceiver == null ) 
		{
			// Create an intent filter with service actions we care about
		    IntentFilter filter = new IntentFilter( "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED" );
		    filter.addAction( "com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED" );
		    filter.addAction( "com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED" );
		    filter.addAction( "com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED" );
		    filter.addAction( "com.mivorio.dev717264.app887919.broadcast.ERROR" );

		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }

		if (setRingtoneReceiver == null)
		{
			// Create an intent filter with service actions we care about
			IntentFilter filter = new IntentFilter( "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			// Create an intent filter with service actions we care about
			IntentFilter filter = new IntentFilter( "com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Brings the controls up to date from whatever service reference is already known; the
		// connection callback refreshes them again once bound.
		updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable && ( ! Audio460600_PlaylistManager.isSavingOrExpanding(this)))
	        savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Unbind services if bound
        if (bindRequested)
        {
            // Both connections are unbound together because onStart binds them together;
            // serviceBound is cleared here since onServiceDisconnected is not called on a normal
            // unbind.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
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
		
		// View references are dropped so the next updatePlayerUi and setTrackTitle look them up
		// again.
		titleView = null;
		seekBar = null;

        stopRefreshProgress();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * May be reached from a lookup callback, so the UI work is posted to the handler. Example with
	 * a song title "Live": the dialog title becomes the item title, two line separators, then
	 * "Live", and the stream section lists status, listeners, peak, maximum and bitrate. Artist,
	 * album and year are cleared so onPrepareDialog hides them.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
    	trackInfoTask = null;
    	pendingTrackItem = null;

    	if (handler != null)
    		handler.post( new Runnable()
			{
                @Override
                public final void run()
                {
            		removeDialog( 3 );
			        if ((info != null) && (info != TrackMetadata.empty()))
			        {
			            String nl = System.getProperty( "line.separator" );
			            String title = (info.getSongTitle().length() > 0) ? (item.title + nl + nl + info.getSongTitle()) : item.title;
						trackInfoTitle = title;

			            trackInfoShoutcast =
			                    getString( (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline ) + nl + 
			                    getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + nl +
			                    getString( R.string.metadata_peak_listeners, info.peakListeners ) + nl + 
			                    getString( R.string.metadata_max_listeners, info.maxListeners ) + nl +
			                    getString( R.string.metadata_bitrate, info.bitrate );
			        }
			        else
			        {
						trackInfoTitle = item.title;
			            trackInfoShoutcast = "";
			        }

			        trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        showDialog( 2 );
			        
                    isChangedFrom( item.uri );
                }
            });
    }
    
    /**
     * True for any non-null uri that differs from the last failing one, including every uri while
     * lastBadHtml is still null.
     */
    private boolean isChangedFrom( String newHtml )
    {
        return ((newHtml != null) && ( ! newHtml.equals( lastBadHtml )));
    }

    // True if the named file exists in the audio cache
    private boolean isCachedFileAvailable( String fileName )
    {
    	// Resolves the cache file name to a path through the cache service and checks that the
    	// file exists; false when the service is unbound or the name is empty.
    	return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    
	/**
	 * The same click listener serves both buttons and tells them apart by its which argument; back
	 * or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onOkayClickListener, DialogInterface.OnCancelListener onCancelListener) 
	{
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( prompt )
			.setPositiveButton(android.R.string.ok,  onOkayClickListener )
			.setNegativeButton(android.R.string.cancel,  onOkayClickListener )
			.setOnCancelListener( onCancelListener )
			.create()
			.show();
	}
    
	private void requestSetSound(int action, int itemNum)
	{
		pendingRequestCode = action;
		pendingRequestType = itemNum;
		
		// Writing the sound file needs external storage permission. The action number is used as
		// the request code so onRequestPermissionsResult knows which sound type to set, and the
		// pending values are kept until that result arrives.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user sees the explanation,
				// try again to request the permission.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
		            @Override
		            public final void onClick(DialogInterface dialog, int which)
		            {
		            	switch (which)
		            	{
		            	case DialogInterface.BUTTON_POSITIVE:
		        			ActivityCompat.requestPermissions(Audio460600.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
		            		break;
		            		
		            	case DialogInterface.BUTTON_NEGATIVE:
		            	default:
		        			pendingRequestCode = -1;
		        			pendingRequestType = -1;
		            		break;
		            	}
		            }
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
			    	@Override
			    	public final void onCancel(DialogInterface dialog)
			    	{
	        			pendingRequestCode = -1;
	        			pendingRequestType = -1;
			    	}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		} 
		else
		{
			// We have the permission, so let's just do it.
			switch (action)
			{
			case 1:
				setAsRingtone(itemNum, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(itemNum, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(itemNum, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	private void requestWriteSettings(int action, int itemNum)
	{
		pendingRequestCode = action;
		pendingRequestType = itemNum;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
            	switch (which)
            	{
            	case DialogInterface.BUTTON_POSITIVE:
            	{
					// Request the WRITE_SETTINGS permission; the result arrives in onActivityResult()
			        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
		         	intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
			        startActivityForResult(intent, 50);
            	}
        			break;
        			
            	case DialogInterface.BUTTON_NEGATIVE:
            	default:
        			pendingRequestCode = -1;
        			pendingRequestType = -1;
        			break;
            	}
            }
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
	    	@Override
	    	public final void onCancel(DialogInterface dialog)
	    	{
    			pendingRequestCode = -1;
    			pendingRequestType = -1;
	    	}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}
	
	/**
	 * Validates storage, index and item, refuses live streams, and refuses a ringtone on devices
	 * without a phone; the actual copying is left to SetRingtoneService, which gets the item, its
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone( int selectedIndex, int type )
    {
		if (isExternalStorageMounted())
		{
	    	if (playlist != null)
	    	{
	    		AudioItem track = null;
	    		
	    		if (playlist.isValidIndex(selectedIndex))
	    			track = playlist.getItem(selectedIndex);
	
				if (track != null)
	            {
					if (track.type.isLiveStream())
					{
						Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
	            	if ( ! hasCellularPhone() )
	            	{
		                if ( type == RingtoneManager.TYPE_RINGTONE )
		                {
		        			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
		                	
		                	return;
		                }
	            	}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
	            }
	            else
	            {
	    			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
	            }
	    	}
	    	else
	    	{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	    	}
		}
		else
		{
			Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Only the three RingtoneManager types used in this activity are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		
		switch (type)
		{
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return getString(resId);
	}
	
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive( Context context, Intent intent )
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
     * Builds an event name from the activity type with the word "_event" appended.
     * 
     * @return event name
     */
    private static String buildEventName()
    {
        // Lower-cases the activity type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	private static boolean isExternalStorageMounted()
	{
	    String state = Environment.getExternalStorageState();
	    
	    return (Environment.MEDIA_MOUNTED.equals(state));
	}

	private void expandPlaylist()
	{
		// The manager reads the playlist name, modes and owner from a shared template set through
		// setSharedPlaylist, and the tracks from resource array ids in the intent; the template
		// must be published before the service starts. SAVE_AFTER_EXPANDING asks it to write the
		// result to the JSON file.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460600_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio460600/playlist_44";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio460600_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460600_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460600_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460600_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460600_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460600_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which triggers an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.action.LOAD", null, this, Audio460600_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460600_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.action.SAVE", null, this, Audio460600_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460600_playlist.json");
		// The playlist travels to the manager through the shared static slot rather than the
		// intent.
		Audio460600_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private boolean canWriteSettings()
	{
		// Before Android M writing system settings needs no runtime grant, so this is always true
		// there.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	private boolean hasCellularPhone()
	{
        TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as a phone, so the ringtone option is only hidden on
        // devices that report PHONE_TYPE_NONE.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Runs off the UI thread to bring cache records in line with reality: downloaded flags are
	 * checked against files on disk, queued items are re-queued, stale playing marks are reset and
	 * the item being played gets its live status. It returns whether anything changed so the list
	 * redraws only then.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio460600 activity;

		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean refresh = false;
			
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so isSameAs
					// finds no playing item in this one.
					AudioItem nowPlaying = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; (i < count) && ( ! isCancelled()); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null)
						{
							String fromUri = ai.uri;
							boolean isPlaying = ai.isSameAs(nowPlaying);
								
							if (activity.audioCacheService.hasCacheItem(fromUri))
							{
								CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
								// A record marked downloaded whose file is gone, or whose cache is
								// disabled, loses its downloaded flag.
								if (ci.downloaded)
								{
									if ( ! (useCache && activity.isCachedFileAvailable(ci.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(fromUri, false);
										refresh = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (useCache && activity.isCachedFileAvailable(ci.fileName))
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									refresh = true;
								}

								CacheItem.CacheState state = ci.state;
								
								// If queued and downloading is enabled
								if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
								{
									if (ai.isDownloadable() && ( ! ai.type.isLiveStream()))
										activity.audioCacheService.queueDownload(ai.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ( ! isThisPlaylist || ! isPlaying))
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							
							// The playing item gets STREAMING, PLAYING or PAUSED from the service;
							// when the service is neither playing nor paused it is skipped and
							// left as it is.
							if (isThisPlaylist && isPlaying)
							{
								CacheItem.CacheState state;
								
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									state = CacheItem.CacheState.PAUSED;
								else
									continue;
									
								activity.audioCacheService.setItemStatus(fromUri, state);
								refresh = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded flags are checked, with the
					// same rules as above.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && ( ! isCancelled()); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null)
						{
							String fromUri = ai.uri;
							if (activity.audioCacheService.hasCacheItem(fromUri))
							{
								CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
								if (ci.downloaded)
								{
									if (useCache && activity.isCachedFileAvailable(ci.fileName))
										continue;

									activity.audioCacheService.setItemDownloaded(fromUri, false);
								}
								else
								{
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (useCache && activity.isCachedFileAvailable(ci.fileName))
										activity.audioCacheService.setItemDownloaded(fromUri, true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return refresh;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean returned by doInBackground; a cancelled task or a missing list skips the
			// redraw.
			Boolean refresh = (Boolean)result;
			
			if ( ! isCancelled() && refresh && (activity.recyclerView != null))
			{
        		RecyclerView.Adapter rla = activity.recyclerView.getAdapter();
    			if (rla != null)
    				rla.notifyDataSetChanged();
			}
		}
	}
	
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
        	// Every broadcast is ignored while the service plays a different playlist, so another
        	// list's events never touch these controls.
        	if ( ! isPlayingThisPlaylist() )
        		return;

            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
            {
                // Get state and player type
                String stateStr = intent.getStringExtra( "com.mivorio.dev717264.app887919.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0 );
                switch (AudioService.PlaybackState.valueOf( stateStr ))
                {
                // Preparing shows the pause button, resets the time to 0:00 and takes the title
                // from the service.
                case Preparing:
                    // Show stop & pause, hide play
                	if (audioService != null)
	                	setTrackTitle(audioService.getNowPlayingText());
            		updatePlayPauseButtons( true );

            		stopBlinking();
			        
			        if (seekBar != null)
			        	seekBar.setProgress( 0 );
			        
                	setCurrentTimeText("0:00"); 
                    break;

                case Stopped:
                	// All buttons inactive. Update title numbers to reflect reset.
                	resetSeekBar();

			        // Update the buttons
                    updatePlayPauseButtons( false );

        	        // Disable the blinker
					stopBlinking();
					
					// On stop the title is cleared unless it already shows the no-track text.
					if ((trackTitleText != null) && ( ! trackTitleText.equals(getString(R.string.no_track))))
						setTrackTitle( "" );
                    break;
                    
                case Playing:
                    // Show stop & pause, hide play
            		updatePlayerUi();
            		updatePlayPauseButtons( true );
            		stopBlinking();
                    break;
                    
                case Paused:
                    // Show stop & play, hide pause
                    updatePlayPauseButtons( false );
        	        
        	        // Start blinking the current time view
					startBlinking();
                    break;
                    
                default:
                    // Do nothing
                }

		    	// The list is redrawn after every state change so row icons follow the playback
		    	// state.
		    	RecyclerView.Adapter rla = recyclerView.getAdapter();
		    	if (rla != null)
		    		rla.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
            {
            	// Extract and update seek bar
            	if (seekBar != null)
            	{
	                int position = intent.getIntExtra( "com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0 );
	                seekBar.setProgress( position );
	                setCurrentTimeText( TimeFormatter.format( position ) );
            	}
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	// Empty text becomes the no-track string; while the service is stopped any other
            	// text is replaced by "" unless the title already shows no-track.
            	String text = intent.getStringExtra( "com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT" );
            	if ((text == null) || (text.length() == 0))
            	{
            		text = getString(R.string.no_track);
            	}
            	else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
            	{
    				if ((trackTitleText != null) && ( ! trackTitleText.equals(getString(R.string.no_track))))
                		text = "";
            	}
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
            {
                // Error messages from the service are shown in place of the track title.
                String statusText = intent.getStringExtra( "com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE" );
                if (statusText != null)
                	setTrackTitle( statusText );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }
	
    /**
     * Handles the playlist manager's results: loaded or expanded playlists replace ours, a failed
     * load falls back to expanding, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive( Context context, Intent intent )
    	{
    		String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, because it compares the service
				// list with the old playlist to tell whether the service was following it.
				boolean keepService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The saved modes are read before the swap and reapplied, so a loaded file cannot
				// override the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist np = Audio460600_PlaylistManager.getSharedPlaylist();
				if (np != null)
				{
					playlist = np;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set playlist items to current state of service
					syncServicePlaylist(playlist);
				
					// Refresh view
		        	refreshPlaylistView();
		        	updateModeIndicators();

	            	// Saved straight away so the JSON file matches the list now shown.
	            	savePlaylist();
				
					// If the service still wants to use the current playlist, let's give it the new one
					if (keepService)
					{
		            	audioService.setPlaylist(playlist);
		            	audioService.startPosition = 0;
					}

	        		updatePlayerUi();
	            	
	            	// Is 'this' playlist playing?
	            	if ((audioService != null) && isPlayingThisPlaylist())
	            	{
		            	if (audioService.getState() == AudioService.PlaybackState.Paused)
		            	{
		            		// Start blinking the current time view
							startBlinking();
		            	}
	            	}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as a load, except there is no save, since SAVE_AFTER_EXPANDING already
				// asked the manager to write the file, and the refresh progress ends afterwards
				// even if no playlist came back.
				boolean keepService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist np = Audio460600_PlaylistManager.getSharedPlaylist();
				if (np != null)
				{
					playlist = np;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set playlist items to current state of service
					syncServicePlaylist(playlist);
				
					// Refresh view
		        	refreshPlaylistView();
		        	updateModeIndicators();

					// If the service still wants to use the current playlist, let's give it the new one
					if (keepService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Empty
			}
			else if ("com.mivorio.dev717264.app887919.Audio460600.PlaylistManager.broadcast.ERROR".equals(action))
			{
    			String text = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (text != null)
				{
	    			// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
	    			// effect here, ending the refresh progress.
	    			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(text);
	    			switch (playlistStatus)
	    			{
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

}
