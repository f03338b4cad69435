/*
 * Runs a playlist screen for a fixed set of audio tracks: it shows the tracks in a RecyclerView,
 * drives playback through a bound AudioService, and keeps shuffle and repeat modes in shared
 * preferences. A playlist either comes straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio460808_PlaylistManager, which loads, expands and saves
 * it and reports back through local broadcasts. onStart binds AudioService and AudioCacheService
 * and registers the broadcast receivers, and onStop undoes all of this after saving. The playlist,
 * audioService and audioCacheService fields are shared by the lifecycle callbacks, the receivers,
 * the menus and a background PlaylistCacheTask that brings cache records in line with files on
 * disk. Track-info dialogs, sharing and a ringtone flow gated by system permissions hang off a
 * per-row context menu.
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

public class Audio460808 extends MivorioActivity
		implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {

	private static boolean flagDefault = true;
	/**
	 * Shared by every instance of this activity; shouldShowAds asks it whether ads may appear,
	 * passing "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * Lower-cases the activity type and appends a suffix, so the result is "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Background colour of the inflated music controls bar, as last set by applyColors.
	 */
	private int musicControlsColor;
	/**
	 * Text last passed to setTrackTitleText. It is saved across recreation, and several places
	 * compare it with the no_track string to decide whether a shown title may be replaced.
	 */
	private String statusText;
	private PlaylistLoader playlistState;
	/**
	 * Started once AudioCacheService connects and cancelled in onStop, so at most one
	 * reconciliation runs per visible period.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * One Toast is reused, so a new message replaces the text of the toast already on screen
	 * instead of queueing a second one.
	 */
	private Toast toast = null;
	/**
	 * Placeholder until applyThemeColors works out the toolbar text colour. secondaryColor is
	 * later derived from this value.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/* Track info dialog */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState refreshes it and
	 * onPrepareDialog scrolls back to it, so the dialog reopens where it was after rotation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the rows of the info dialog. A null or empty value hides that
	 * row's heading, divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is parcelled into the
	 * saved state, and onCreate treats a restored one as the info dialog still being open.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * When an item's uri equals this value, isDifferentFromLastHtml returns false and the
	 * live-stream fetch is skipped. It is volatile so a change made on another thread is seen at
	 * once, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/* playlist management */
	private boolean needRefreshAction;
	/**
	 * Mirrors whether the track-info dialog is on screen. The dialog's OK and cancel handlers
	 * clear it, and showTrackInfo sets it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this activity shows. It may be swapped for the service's instance on connect,
	 * or for the manager's instance after a load or expand broadcast.
	 */
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Theme id used for the app name in share texts. -1 means not yet read, so onCreate reads it
	 * from AppTheme only once.
	 */
	int themeIndex = -1;

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460808_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * True when the track resources must be expanded by the playlist manager rather than built in
	 * place. It decides whether the refresh action exists and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once both the service and the adapter are ready. onCreate resets it
	 * to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/* Refresh menu stuff */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh animation made before the menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshRunning;

	/* Pending ringtone request */
	private int pendingRequestCode = -1;
	/**
	 * The permission request type and playlist row carried across the write-settings screen and
	 * the storage-permission prompt. -1 in either means no request is pending.
	 */
	private int pendingTrackIndex = -1;

	/* Player stuff */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Every receiver below is registered on this local manager, so only broadcasts from inside the
	 * app reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * cacheBound and audioCacheService follow cacheConnection. Code that uses the service directly
	 * checks audioCacheService for null and otherwise falls back to sending intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Created when the activity is constructed, so posted runnables run on the thread that built
	 * the activity. Dialog work from background tasks goes through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * A backgroundColor of -1 leaves the controls bar as it is. themeColor is passed on unchanged,
	 * and there -1 means the colour is taken from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int themeColor) {
		if (backgroundColor != -1) {
			this.musicControlsColor = backgroundColor;
			LinearLayout lay = (LinearLayout)findViewById(R.id.music_controls);
			if (lay != null)
				lay.setBackgroundColor(this.musicControlsColor);
		}

		applyThemeColors(themeColor);
	}

	/**
	 * Works out primaryColor, then secondaryColor from it, and tints the controls. Play, pause,
	 * prev, next, title and times get primaryColor; the shuffle and repeat indicators get
	 * secondaryColor, which is their idle colour. With -1 and no toolbar_theme attribute,
	 * primaryColor keeps its earlier value.
	 */
	private void applyThemeColors(int actionBarColor) {
		if (actionBarColor == -1) {
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				Context resid = ThemeUtils.getThemedContext(this, attr);
				primaryColor = ThemeUtils.getTextColor(resid);
			}
		} else
			primaryColor = actionBarColor;
		// secondaryColor falls back to primaryColor when the theme has no toolbar_theme attribute.
		secondaryColor = primaryColor;
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			Context resid = ThemeUtils.getThemedContext(this, attr);
			secondaryColor = ThemeUtils.getSecondaryColor(resid, primaryColor);
		}

		// Every view lookup is null-checked because the controls come from a layout that may lack
		// some of these ids.
		ImageView better = (ImageView)findViewById(R.id.play);
		if (better != null)
			better.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		better = (ImageView)findViewById(R.id.pause);
		if (better != null)
			better.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);
		better = (ImageView)findViewById(R.id.prev);
		if (better != null)
			better.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		better = (ImageView)findViewById(R.id.next);
		if (better != null)
			better.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		better = (ImageView)findViewById(R.id.indicator_shuffle);
		if (better != null)
			better.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		better = (ImageView)findViewById(R.id.indicator_repeat);
		if (better != null)
			better.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(primaryColor);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores dialog and status state, and
	 * reads any auto-play request. It then either asks the playlist manager to load the playlist
	 * or builds the playlist in place from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460808_activity_title);

		/* inflate the configured music controls */
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		// With setInflatedId(View.NO_ID) the inflated root keeps the id given in the
		// music_controls layout instead of taking the stub's id.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
		// often. The other buttons only need a click listener.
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

		if (themeIndex == -1)
			themeIndex = AppTheme.getThemeId(this);

		// This local copy is also true when a fetch was in flight, while the field keeps only the
		// saved flag. Either being true makes the playlist load below pass a zero max age.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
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
				setTrackTitleText(statusText);
			refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on first creation, so a rotation does not replay the auto-play
		// request. The value of "fromNotification" is not used.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from the saved file with a
		// one-day limit: 1000 * 60 * 60 * 24 = 86,400,000 ms. A plain playlist is built here from
		// the track arrays and shown at once.
		if (!Audio460808_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460808_track_types, R.array.Audio460808_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (this.showingTrackInfo || showingTrackInfo)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// The expander joins the parallel files, titles, descriptions and types arrays
				// into tracks and carries the current shuffle and repeat modes into the built
				// playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460808/playlist_226";
				expander = expander.addTracks(this,
												  R.array.Audio460808_track_files,
												  R.array.Audio460808_track_titles,
												  R.array.Audio460808_track_descriptions,
												  R.array.Audio460808_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistModeOrDefault();
				expander.repeatMode = getRepeatModeOrDefault();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				setupRecyclerAdapter();
			}
		}
		else {
			// While the manager is busy, only the flags are worked out, and only on first creation
			// since later ones restore them from the bundle. The playlist itself arrives later
			// through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460808_track_types, R.array.Audio460808_track_files);
				needRefreshAction = playlistExpandable;
			}

			/* Are we in the middle of refreshing? */
			if (Audio460808_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Runs after the controls are inflated so that every tinted view exists.
		applyThemeColors(-1);
	}

	/**
	 * On connect it takes the service from the binder's serviceRef and refreshes the controls. An
	 * empty service playlist is given ours; a matching one replaces ours so the list shows the
	 * service's order. A pending auto-play request is then carried out.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService)(serviceBinder.serviceRef.get());
			serviceBound = true;
			updateControls();

			// Resumes the blinking time display if our playlist is paused in the service.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					/* If the service's playlist has different ordering,
					 * we use the service's ordering.
					 */
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// The requested track plays only when the service is stopped, or paused on a
				// different playlist, so active playback is never interrupted. The request is
				// cleared either way, so it runs once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn here because the fallback values of the mode getters may
			// depend on the service that has just connected.
			updateShuffleIndicator(getPlaylistModeOrDefault());
			updateRepeatIndicator(getRepeatModeOrDefault());
		}

		// Only the flag is cleared. audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Switches the cache service to "audio_cache.dat", merges in "Audio460808_cache.dat", and only
	 * then starts PlaylistCacheTask, so the task runs after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) (serviceBinder.serviceRef.get());
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460808_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio460808.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// playlistState is dropped along with the service connection.
			playlistState = null;
		}
	};

	/**
	 * Alternates the elapsed-time view between visible and invisible on each BlinkTimer tick. This
	 * is used to flash the time while playback is paused.
	 */
	private boolean titleBlinkOn = false;
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, and posts itself again after
	 * 1000 ms only while the service is playing. Pausing therefore ends the loop on the next tick,
	 * and a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getCurrentPosition();
			String timeString;
			if (position != -1) {
				seekBar.setProgress(position);
				timeString = TimeFormatter.format(position);
			}
			else {
				seekBar.setProgress(position);
				timeString = "0:00";
			}
			setCurrentTimeText(timeString);
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Reads the service state into the controls. The seek bar is looked up again on each call
	 * because onStop drops it. The controls are live only when the service holds our playlist;
	 * otherwise everything resets to "no track".
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when no view is cached, no text was
				// set, or the text is the no_track string, so other status text already shown is
				// kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitleText(audioService.getNowPlayingText());
				String timeString = "0:00";
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);
				int duration = audioService.getDuration();
				if (duration != -1)
					timeString = TimeFormatter.format(duration);
				else
					timeString = "0:00";
				setTotalTimeText(timeString);
				// Starts the once-per-second progress loop if playback is already running.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
				seekBar.setProgress(0);

			// Only drags made by the user seek the service, and only while it holds our playlist.
			// Progress set by code is ignored, so updates pushed from the service do not loop back
			// into seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean isUser) {
					if (isUser) {
						if (audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(i);
							setCurrentTimeText(TimeFormatter.format(i));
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

			setPlayPauseVisible(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stops the blink and forces the time view visible, so it is never left hidden halfway through
	 * a blink.
	 */
	private void resetTitleBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play hands our playlist to the service and starts it at the playlist's current index. Pause
	 * and stop send the matching service actions. Prev and next go through the service when it
	 * holds our playlist, and otherwise move the local cursor and redraw. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is set before the intent is sent so that TRACK_INDEX refers to this
				// playlist. Without a playlist the index defaults to 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int defaultIndex = 0;
				if (playlist != null)
					defaultIndex = playlist.getCurrentIndex();
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", defaultIndex);
				intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
				getString(R.string.Audio460808_activity_title);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is not on our playlist, previous and next only move the highlighted
			// row and start no playback.
			if (isPlayingPlaylist()) {
				Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
			// Each tap moves to the next mode and shows a toast naming it. For example, ONE_TRACK
			// becomes ALL_TRACKS with the "repeating all songs" message.
			switch (repeatMode) {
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
			}
		}
	}

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 meaning none. Service connect
	 * or setupRecyclerAdapter uses it once, whichever finds both the playlist and the service
	 * first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Moves the playlist cursor, then starts playback only if the adapter returns an item at that
	 * position and a service instance is known. Clearing trackTitleView makes updateControls take
	 * the new now-playing title, because its check treats a missing view as no title.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;
			// If the connection has dropped, the play intent is also used to bind again, and
			// onServiceConnected refreshes the controls. Otherwise the controls are refreshed at
			// once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				/* This will interrogate the service about its state */
				updateControls();
			}
		}
	}

	/**
	 * Binds both services once per start; the serviceBinding flag stops a second bind while one is
	 * pending. Each receiver is registered only when its field is null, so repeated starts never
	 * register twice. The controls are reset at the end until the service connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			// The cache service is bound in the same guarded block as the player, which lets
			// onStop unbind both together.
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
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
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services, and unregisters every receiver. Fields are nulled so the next onStart
	 * binds and registers afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio460808_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both connections are unbound under one guard because onStart binds them together.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped and looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * On return from the background, an expandable playlist picks up the manager's last result.
	 * EXPANDED runs the expand again and returns, and SAVED reloads the file with the one-day age
	 * limit. Other statuses change nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460808_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000L * 60 * 60 * 24);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the saved state still
	 * carries the text.
	 */
	private void setTrackTitleText(String str) {
		statusText = str;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(str);
	}

	private void setCurrentTimeText(String str) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(str);
	}

	private void setTotalTimeText(String str) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(str);
	}

	private TextView totalTimeView;

	/**
	 * Saves the list position and playback cursor before the activity can be stopped.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();

		this.retaining = false;
	}

	/* CLASS AudioServiceReceiver */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds our playlist. STATE_CHANGED carries
		 * a PlaybackState name, and Enum.valueOf throws for a null or unknown name. Each handled
		 * state sets play or pause, the blink, the time and the title, and the rows are redrawn
		 * afterwards.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing: {
						updateControls();
						setPlayPauseVisible(true);
						resetTitleBlink();
						break;
					}
					// Paused shows the play button and flashes the elapsed time until another
					// state resets it.
					case Paused: {
						setPlayPauseVisible(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					}
					// A track being prepared shows its title and the pause button, and resets the
					// time to zero before any position arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						resetTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						resetTitleBlink();
						// A stopped player blanks a real title but leaves the no_track text in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra is read as 0.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, a new title blanks a
				// real one instead of replacing it, which matches the Stopped handling above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitleText(text);
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title line, and a null message leaves the title
				// as it is.
				String reason = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (reason != null)
					setTrackTitleText(reason);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound from connect until
	 * disconnect or onStop. Together they keep onStart from binding twice.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken fresh from the dialog
	 * only while it is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending track-info item is saved only when there is one; onCreate then reads null.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Ids passed to showDialog and removeDialog. The activity creates each dialog once and keeps
	 * it until removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Creates the bare dialogs; onPrepareDialog fills them each time they are shown. The info
	 * dialog clears showingTrackInfo on OK or cancel. Cancelling the progress dialog cancels the
	 * fetch and removes the dialog, so the next showDialog builds it again and onPrepareDialog
	 * starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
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
	 * Clears the task and pending item first, so a state save after this point does not reopen the
	 * progress dialog. The dialog work is posted to handler because the listener that calls this
	 * may run off that thread. The progress dialog is then replaced by the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler == null)
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);
				String metadataText = "";
				// Compares by reference with what TrackMetadata.empty() returns. When there is
				// metadata, a non-empty song title goes under the item title after a blank line:
				// "Radio" and "News" give "Radio", two line separators, then "News".
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String newline = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
					else
						trackInfoTitle = item.title;
					// Builds five lines: online or offline status, current and unique listeners,
					// peak, maximum, and bitrate, joined by the platform line separator.
					metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else
					trackInfoTitle = item.title;
				trackInfoShoutcast = metadataText;
				// Artist, album and year are set empty, so onPrepareDialog hides those rows. Only
				// the title, stream statistics and description show.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isDifferentFromLastHtml(item.uri);
			}
		});
	}

	/**
	 * Returns false for a null uri and for one equal to lastBadHtml. With lastBadHtml null, any
	 * non-null uri returns true.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * After the base reload, the banner is loaded again into this screen's ad layout.
	 */
	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the pending item dropped so no late result opens a dialog on
		// a destroyed activity. The blink timer is stopped so it no longer touches the views.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		audioService = null;
		if (this.blinkHelper != null) {
			this.blinkHelper.stop();
		}
		super.onDestroy();
	}

	/* MENUS */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is pinned to the action bar with its own icon when showShareAction is
		// set and removed otherwise. The refresh item survives only when needRefreshAction is set,
		// and its reference is kept so the animation helpers can expand it. A request made before
		// the menu existed is replayed here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshRunning)
				startRefreshAnimation();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs every time the menu opens, so the checked radio entries always follow the stored
		// shuffle and repeat modes.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();
				int menuItemToCheck = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = submenu.findItem(menuItemToCheck);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int menuItemToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemToCheck = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemToCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemToCheck = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = submenu.findItem(menuItemToCheck);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// consumed reports whether this method handled the item. The shuffle entries leave it
		// false, so those items also reach super.onOptionsItemSelected.
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				consumed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved first because setupRecyclerAdapter restores it once
				// the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				buildEventName();
				getString(R.string.Audio460808_activity_title);
				consumed = true;
				break;
			// The repeat entries do nothing without a playlist and then fall through to the base
			// class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.share: {
				// Share text comes from the service's now-playing text when it is prepared, with
				// the uri appended for remote items. Otherwise it comes from the playlist's
				// current row. When both are empty, it says the user is listening to the app.
				String trackTitle = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						trackTitle = getString(R.string.listening_to, nowPlayingText);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (trackTitle.length() > 0)
								trackTitle += " ";
							trackTitle += item2.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					trackTitle = buildTrackTitle(playlist.getCurrentItem());

				if (trackTitle.length() == 0)
					trackTitle = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(sendIntent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/* Handles context menu creation */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id selects the action in onContextItemSelected and its item id
		// carries the row position. Track info is offered only for an existing item, and the
		// ringtone entry only on devices with telephony.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (showRingtoneMenu && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (showNotificationMenu)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/* Handles a tap on a playlist row */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other row starts playback there.
		if (position < 0)
			return;
		playTrackAt(position);
		buildEventName();
		getString(R.string.Audio460808_activity_title);
	}

	/* Handles context menu item selections */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position that onCreateItemContextMenu stored, and -1 goes to the
		// base class. Groups 1 to 3 start the ringtone flow, 4 shares, 6 shows track info, 11 to
		// 13 download, queue or cancel, 14 and 15 play, 16 to 18 pause, stop or restart the
		// current row, and 19 deletes the cached file. Every listed group returns true even when
		// nothing was done.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent intent;
		boolean hasChanged = false;
		switch (item.getGroupId()) {
			case 1:
				// Groups 1 to 3 need write-settings access first. Without it the user is sent to
				// the system screen, and onActivityResult continues with the storage permission.
				if (showRingtoneMenu) {
					if (canWriteSettings())
						requestStoragePermissionForSave(PERMISSIONS_REQUEST_STORAGE_RINGTONE, position);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE_RINGTONE, position);
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings())
						requestStoragePermissionForSave(PERMISSIONS_REQUEST_STORAGE_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE_NOTIFICATION, position);
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings())
						requestStoragePermissionForSave(PERMISSIONS_REQUEST_STORAGE_ALARM, position);
					else
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE_ALARM, position);
				}
				break;
			case 4:
				if (showShareMenu) {
					intent = null;
					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(position);
						if (itemToShare != null) {
							String trackTitle = buildTrackTitle(itemToShare);
							if (trackTitle.length() == 0)
								trackTitle = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));

							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem pendingTrackInfo = playlist.getItem(position);
					if (pendingTrackInfo != null) {
						pendingTrackInfoItem = pendingTrackInfo;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(position);
					// Downloading applies only to downloadable items that are not live streams.
					if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
						// PendingIntent.getService reuses an existing PendingIntent for an equal
						// intent with the same request code, so a fresh code from IdGenerator
						// keeps each download's play intent separate.
						int requestCode = IdGenerator.next();
						final Playlist targetPlaylist = playlist;
						final String trackTitle = itemToCache.title;
						intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (targetPlaylist != null)
							intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", targetPlaylist.id);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460808_PlaylistManager.getIntentPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);

						// The play intent also carries a PendingIntent that loads the saved
						// playlist file, so playback can find the playlist when the download
						// finishes.
						Intent loadIntent = Audio460808_PlaylistManager.createLoadIntent(this, "Audio460808_playlist.json");
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playPendingIntent != null) {
							// A connected cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY and the play PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(itemToCache.uri, false, true, playPendingIntent);
							}
							else {
								intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", itemToCache.uri);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							buildEventName();
							getString(R.string.Audio460808_activity_title);
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(position);
					if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(itemToCache.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", itemToCache.uri);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem itemToCancel = playlist.getItem(position);
					if (itemToCancel != null) {
						audioCacheService.cancelDownload(itemToCancel.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				buildEventName();
				getString(R.string.Audio460808_activity_title);
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause, stop and restart act only when the row is the current track of the
					// playlist the service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Restarting seeks the current track to zero and sets the cached size to
						// 0. A row that is not playing only gets its cached size reset, which
						// needs the cache service.
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						hasChanged = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							hasChanged = true;
						}
					}
				}
				if (hasChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem itemToDelete = playlist.getItem(position);
					if (itemToDelete != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(itemToDelete.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", itemToDelete.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/* Which context menu and action bar entries are offered */
	private boolean showRingtoneMenu = true;
	/**
	 * These flags gate the context menu entries and the share action; all start out true.
	 */
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Builds an empty playlist descriptor carrying the name, source, modes and owner, and hands it
	 * to the manager through setCurrentPlaylist before sending EXPAND. The intent names the four
	 * track arrays and the save file, and asks for a save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, which stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460808_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460808/playlist_226";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.ownerClassName = getClass().getName();

		Playlist expandMe = expander.build();
		Audio460808_PlaylistManager.setCurrentPlaylist(expandMe);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460808_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460808_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460808_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460808_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460808_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist is handed over through the manager's static slot rather than in the intent. The
	 * SAVE action then writes it to the same file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.action.SAVE", null, this, Audio460808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460808_playlist.json");
		Audio460808_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
		// the latter into an expand. The max age is passed through unchanged.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.action.LOAD", null, this, Audio460808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460808_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/* Hands a freshly loaded playlist to the service, keeping the track it is on */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Gives newPlaylist to the service. When the service's playlist does not match the current
		// one but is the same playlist as the new one, the service's current track is carried
		// over: first its own index if that still points at the playing item, then by item, then
		// by uri. For example, a playing item that moved from row 3 to row 5 is found by indexOf,
		// and 5 becomes current.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When matches(playlist) is true, the index step is skipped and only the player state
			// is copied.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}
				// An index of -1 or one out of range leaves newPlaylist's own cursor untouched.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's playlist with
	 * the current modes, sync it to the service and rebind the adapter. LOADED also saves and
	 * refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED starts an
	 * expand, and an ERROR with ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it asks whether the service held
				// the old playlist. It is also true when the service exists but has no playlist
				// yet.
				boolean playlistWasPlaying = audioService != null;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						playlistWasPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
				Playlist loadedPlaylist = Audio460808_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getPlaylistModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					// Writes the loaded playlist back with the repeat and shuffle modes just
					// applied.
					savePlaylist();
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasPlaying = audioService != null;
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						playlistWasPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				final Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
				final Playlist newPlaylist = Audio460808_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getPlaylistModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev717264.app887919.Audio460808.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as a PlaylistStatus name, and Enum.valueOf throws for an
				// unknown one.
				String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time showDialog displays a dialog. The info dialog is refilled from the
		// trackInfo fields, and the progress dialog starts the fetch for pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows the track_has_no_title text.
						String titleTextString = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextString = trackInfoTitle;
						titleText.setText(titleTextString);
					}
					// Handle the artist line
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					// Each of the artist, album, year, stream and description rows has a heading,
					// a divider and a text view. All three are shown together when the value is
					// non-empty and gone together otherwise.
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					// Handle the album line
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					// Handle the year line
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					// Handle the shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					// Handle the description line
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling before that would be clamped to the old content
								// height.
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
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_PROGRESS:
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					// A live stream uses StreamInfoTask unless its uri equals lastBadHtml, in
					// which case the dialog opens at once with empty metadata. Other items use
					// AssetInfoTask for bundled assets and RemoteInfoTask for everything else.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								// Empty metadata from the task does not call showTrackInfo.
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									if (metadata != TrackMetadata.empty())
										showTrackInfo(item, metadata);
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
					}
					else {
						pendingTrackInfoItem = item;
						final TrackInfoTask.Listener remoteInfoListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								if (metadata != TrackMetadata.empty())
									showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(remoteInfoListener);
							trackInfoTask = task;
							AssetFileDescriptor afd = null;
							String assetFilename = item.uri;
							// Asset paths are prefixed with the playlist folder, or with a fixed
							// folder name when there is no playlist. Folder "music" and uri
							// "a.mp3" give "music/a.mp3"; an empty folder leaves the uri bare.
							String folderFilename = playlist != null ? playlist.folder : "Audio460808/playlist_226";
							if (folderFilename != null && !"".equals(folderFilename))
								assetFilename = folderFilename + "/" + assetFilename;
							try {
								afd = getAssets().openFd(assetFilename);
								task.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else {
							final RemoteInfoTask task = new RemoteInfoTask(remoteInfoListener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else if (handler != null) {
					// With nothing pending, the progress dialog is closed. The removal is posted,
					// so it happens after the current showDialog call returns.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
				break;
		}
	}

	/* REFRESH ANIMATION HELPER METHODS */
	private void startRefreshAnimation() {
		// Expands the refresh action view when the menu item exists. Otherwise it sets
		// refreshRunning so onCreateOptionsMenu starts the animation once the item is created.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshRunning = false;
		}
		else
			this.refreshRunning = true;
	}

	/**
	 * Collapses the action view if there is one and always clears the pending flag.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.refreshRunning = false;
	}

	/**
	 * Brings each playlist row's cache record in line with the file system and with the service's
	 * playback state, and reports whether any record changed. The loop stops early when cancelled.
	 * It reads the activity's fields from a background thread.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Audio460808 activity;

		@Override
		protected final void onCancelled() {
			/* Do nothing */
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean hasChanged = false;
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both cache settings are read once per pass.
				final boolean useCache = CacheSettings.isCacheEnabled();
				final boolean startQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is not on this playlist, currentItem is AudioItem.empty(),
					// and isSameAs compares each row with that.
					final boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i += 1) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record marked downloaded is checked against its file. With
								// caching disabled, or with no file name, the file counts as
								// missing. For example, a deleted file or caching switched off
								// turns the downloaded flag off and marks the pass as changed.
								if (cacheItem.downloaded) {
									/* Verify the file still exists. */
									boolean fileExists = useCache && activity.audioCacheService != null;
									if (fileExists) {
										if (cacheItem.fileName == null || cacheItem.fileName.length() < 1)
											fileExists = false;
										else
											fileExists = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									}
									if (!fileExists) {
										/* Mark this file as not existing */
										hasChanged = true;
										activity.audioCacheService.setItemDownloaded(url, false);
									}
								}
								else {
									// A record in DOWNLOADED state whose flag is off gets the flag
									// set when its file exists; otherwise its state drops to NONE.
									// Either way the pass is marked as changed.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										/* Verify the file still exists. */
										boolean fileExists = useCache && activity.audioCacheService != null;
										if (fileExists) {
											if (cacheItem.fileName == null || cacheItem.fileName.length() < 1)
												fileExists = false;
											else
												fileExists = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
										}
										if (fileExists)
											activity.audioCacheService.setItemDownloaded(url, true);
										else
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										hasChanged = true;
									}
								}
								// The state is read from the cacheItem fetched at the start of
								// this row, not from the updates just made.
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// A queued row is passed to the cache service again only when
								// auto-download is on and the item is a downloadable non-stream.
								if (startQueue &&
										cacheStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										/* Notify the cache service */
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (cacheStatus == CacheItem.CacheState.PLAYING ||
										cacheStatus == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state left on a row the service is
									// not playing becomes STOPPED.
									if (!isPlayingPlaylist || !isCurrentItem) {
										hasChanged = true;
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									}
								}
							}
							// The row the service is playing takes its state from the service:
							// STREAMING or PLAYING while it plays, PAUSED while paused. Any other
							// service state leaves the record alone.
							if (isPlayingPlaylist && isCurrentItem) {
								CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										cacheStatus = CacheItem.CacheState.STREAMING;
									else
										cacheStatus = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									cacheStatus = CacheItem.CacheState.PAUSED;
								if (cacheStatus != CacheItem.CacheState.NONE) {
									hasChanged = true;
									activity.audioCacheService.setItemStatus(url, cacheStatus);
								}
							}
						}
					}
				}
				else {
					// Without a player service only the file checks run, and no playback states
					// are changed.
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i += 1) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									/* Verify the file still exists. */
									boolean fileExists = useCache && activity.audioCacheService != null;
									if (fileExists) {
										if (cacheItem.fileName == null || cacheItem.fileName.length() < 1)
											fileExists = false;
										else
											fileExists = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									}
									if (!fileExists) {
										/* Mark this file as not existing */
										activity.audioCacheService.setItemDownloaded(url, false);
										hasChanged = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										/* Verify the file still exists. */
										boolean fileExists = useCache && activity.audioCacheService != null;
										if (fileExists) {
											if (cacheItem.fileName == null || cacheItem.fileName.length() < 1)
												fileExists = false;
											else
												fileExists = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
										}
										if (fileExists)
											activity.audioCacheService.setItemDownloaded(url, true);
										else
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										hasChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return hasChanged;
		}

		@Override
		protected final void onPostExecute(final Object changedObject) {
			final Boolean changed = (Boolean)changedObject;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Before Android M apps can always write system settings; from M on, Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * The OK and Cancel buttons share one listener, which tells them apart by the which argument.
	 * Back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request, then asks before opening the system write-settings screen for
	 * this package with request code 50. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * When the user returns from the settings screen (request code 50), the flow continues to the
	 * storage permission step only if writing is now allowed and a request is still pending. Every
	 * result is also passed to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermissionForSave(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * These request codes double as the pending request types and have the same values as context
	 * menu groups 1 to 3.
	 */
	private static final int PERMISSIONS_REQUEST_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_STORAGE_ALARM = 3;

	/**
	 * If the storage permission is granted, sets the pending row as the sound for the type given
	 * by the request code. The pending request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_STORAGE_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_STORAGE_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sets the sound at once if storage write permission is already held. Otherwise it requests
	 * the permission, after an explanation dialog when the system asks for one. The result arrives
	 * in onRequestPermissionsResult, which reads the pending row stored here.
	 */
	private void requestStoragePermissionForSave(final int type, final int position) {
		pendingRequestCode = type;
		pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// must show more information about the need for permissions
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio460808.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			switch (type) {
				case PERMISSIONS_REQUEST_STORAGE_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_STORAGE_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Gives the display name for the three RingtoneManager types and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private boolean hasTelephony()
	{
		// Assumes telephony unless the phone type is PHONE_TYPE_NONE; an unknown type or a missing
		// manager also counts as having telephony.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int mPhoneType = telephonyManager.getPhoneType();
			switch (mPhoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					hasTelephony = false;
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
				case TelephonyManager.PHONE_TYPE_CDMA:
				case TelephonyManager.PHONE_TYPE_SIP:
					hasTelephony = true;
					break;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in this order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and telephony (needed only for TYPE_RINGTONE). It then passes the item, folder and type to
	 * SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setAsRingtone(int position, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null) {
				if (item.type.isLiveStream())
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Adds whichever of artist, album and year exist in brackets, then the uri for remote items,
	 * and wraps the result in the listening_to text. Title "T", artist "A", album "B", year "Y"
	 * gives "T (A, B, Y)"; title and year alone give "T (Y)". Without a title the uri alone is
	 * used.
	 */
	private String buildTrackTitle(final AudioItem selectedItem) {
		String trackTitle = "";
		if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
			trackTitle = selectedItem.title;
			String artist = selectedItem.artist;
			String album = selectedItem.album;
			String year = selectedItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				trackTitle += " (";
				if (hasArtist) {
					trackTitle += artist;
					if (hasAlbum) {
						trackTitle += ", ";
						trackTitle += album;
					}
					if (hasYear)
						trackTitle += ", " + year;
				}
				else if (hasAlbum) {
					trackTitle += album;
					if (hasYear)
						trackTitle += ", " + year;
				}
				else if (hasYear)
					trackTitle += year;
				trackTitle += ")";
			}
			if (selectedItem.isRemote()) {
				if (trackTitle.length() > 0)
					trackTitle += " ";
				trackTitle += selectedItem.uri;
			}
		}
		else if (selectedItem != null) {
			String trackUrl = selectedItem.uri;
			if (trackUrl != null && trackUrl.length() > 0)
				trackTitle = selectedItem.uri;
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, and stores it under
	 * REPEAT_MODE. commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Only ONE_TRACK uses the repeat-one icon. OFF, and any other value, uses secondaryColor so
	 * the indicator looks idle.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (newMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shows pause when playing is requested and the service holds our playlist, and play
	 * otherwise. Exactly one of the two buttons is visible.
	 */
	private void setPlayPauseVisible(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void restoreListScroll()
	{
		// getPreferences is this activity's own preference file, separate from getPrefs, and a
		// missing entry scrolls to row 0.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, the player state and the current track. onCreate does not
	 * read the state or track back; only the row is restored, by restoreListScroll.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, which is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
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

	/**
	 * SHUFFLE only changes the tint and keeps the drawable already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (newMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// This named file holds the shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * readRepeatModePref falls back to OFF when nothing is stored, so the preference decides
	 * whenever getPrefs returns a file. The playlist, service and OFF fallbacks apply only when it
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = readRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getPlaylistModeOrDefault() {
		Playlist.ShuffleMode playlistMode = readPlaylistModePref();
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Shuffles the local playlist when switching to SHUFFLE. The service's playlist is shuffled
	 * only when hasSameOrder(playlist) is false, so a list already in our order is left alone. The
	 * mode is then stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffling = true;
				if (playlist != null)
					needsShuffling = !servicePlaylist.hasSameOrder(playlist);
				if (needsShuffling)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Enum.valueOf throws if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode readPlaylistModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	private Playlist.RepeatMode readRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	/**
	 * Empty messages are dropped. Otherwise the one cached Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Creates the adapter the first time, with this activity as its context-menu and click
	 * listener, and later only swaps its playlist. It then restores the scroll position and
	 * carries out a pending auto-play request, following the same stopped-or-paused-elsewhere rule
	 * as onServiceConnected.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460808));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		/* User might have chosen an item on another playlist. */
		if (playlist != null && audioService != null) {
			// The requested track takes precedence over autoPlayPending. With neither pending the
			// method returns early, and after either branch the pending flag is cleared.
			if (this.autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					playTrackAt(this.autoPlayTrack);
				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					playTrackAt(0);
			}
			else
				return;
			this.autoPlayPending = false;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
