/*
 * Shows a playlist of audio tracks defined by resource arrays and drives playback through a bound
 * AudioService. A transport bar with play/pause, previous/next, shuffle, repeat, a seek bar and
 * time labels follows the service's local broadcasts. The playlist is either built directly from
 * the arrays, or, when expandable, loaded or expanded by the Audio460575_PlaylistManager service,
 * which hands it back through its static current playlist plus a broadcast. onStart binds the
 * playback and cache services and registers three local receivers; onStop saves, unbinds and
 * unregisters them, so every callback must tolerate a null service. Per-row context menus open
 * track-info dialogs, assign ringtone, notification or alarm sounds after a permission flow, share
 * text, and manage cached downloads.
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
 * Listens for clicks on the transport buttons and for the adapter's row-click and context-menu
 * callbacks. Most state lives in fields that are shared by the two ServiceConnection callbacks,
 * the broadcast receivers and the background CacheSyncTask.
 */
public class Audio460575 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Dialog ids for the legacy showDialog API; onCreateDialog builds each dialog once and
	 * onPrepareDialog refills it every time it is shown.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while one of the metadata tasks runs for pendingItem; showTrackInfo
	 * replaces it with DIALOG_SHOW_TRACK_INFO.
	 */
	static final int DIALOG_GET_INFO = 3;

	private Audio460575.PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Static, so one gate instance is shared by every instance of this screen; shouldShowAds asks
	 * it with the key "none".
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
	private static boolean firstRun = true;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the track-info dialog contents. These fields are written to the saved-state bundle and
	 * read back in onCreate, so the dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A non-null value means a metadata lookup is in progress. It is saved as a parcelable, and
	 * onCreate treats its presence like a showing dialog when it picks the playlist load age.
	 */
	AudioItem pendingItem;
	/**
	 * Kept so that cancelling the progress dialog can cancel the running lookup; cleared by
	 * showTrackInfo and by the failure paths.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares a live-stream uri against this value; on a match onPrepareDialog shows
	 * empty metadata at once instead of starting a StreamInfoTask.
	 */
	volatile String lastBadHtml;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * comes from the expandable resource arrays.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Only non-null after onCreateOptionsMenu has found the refresh item; show and hide of the
	 * refresh progress go through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is also saved across recreation.
	 */
	private boolean refreshProgressShown;

	/**
	 * -1 means the theme id has not been looked up yet; onCreate resolves it once.
	 */
	int appTheme = -1;

	/**
	 * When true, the first track starts as soon as both the service and a playlist are available;
	 * refreshPlaylistView and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private PlaylistLoader bindingTask;

	// Audio service
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop still unbinds before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Runs on every (re)bind. It adopts or hands over the playlist, fires any pending auto-play
	 * and refreshes the controls and mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The service reference comes out of the binder's serviceRef; everything below that
			// needs it checks audioService for null first.
			Audio460575.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			Audio460575.this.serviceBound = true;
			Audio460575.this.updatePlayerControls();
			// A service that is paused on this screen's playlist makes the current time blink
			// again.
			if (Audio460575.this.audioService != null
					&& Audio460575.this.isPlayingCurrentPlaylist()
					&& Audio460575.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio460575.this.startBlinking();
			}
			// Reconciles the two playlists. If the service holds the same playlist, the activity
			// adopts the service's instance, so the index and order are shared from then on. If
			// the service holds none, it gets the activity's playlist. A different non-empty
			// service playlist is left alone.
			if (Audio460575.this.playlist != null && Audio460575.this.audioService != null) {
				Playlist serviceList = Audio460575.this.audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Auto-play is turned off and the start position reset, so adopting the list
					// does not restart or seek the track already loaded in the service.
					if (Audio460575.this.playlist.isSamePlaylist(serviceList)) {
						Audio460575.this.playlist = serviceList;
						Audio460575.this.audioService.startPosition = 0;
						Audio460575.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio460575.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service had no playlist, so it takes this one, ready but not playing.
					Audio460575.this.audioService.setPlaylist(Audio460575.this.playlist);
					Audio460575.this.audioService.startPosition = 0;
					Audio460575.this.audioService.setAutoPlay(false);
				}
				// autoPlayIndex comes from the launching intent. The track starts only when the
				// service is stopped, or paused on another playlist, so a track already playing
				// here is not restarted. The index is consumed either way.
				if (Audio460575.this.autoPlayIndex >= 0) {
					if (Audio460575.this.audioService.isStopped() || (Audio460575.this.audioService.isPaused()
							&& !Audio460575.this.playlist.isSamePlaylist(Audio460575.this.audioService.getPlaylist()))) {
						Audio460575.this.playTrack(Audio460575.this.autoPlayIndex);
					}
					Audio460575.this.autoPlayIndex = -1;
					Audio460575.this.autoPlayPending = false;
				} else if (Audio460575.this.autoPlayPending) {
					Audio460575.this.playTrack(0);
					Audio460575.this.autoPlayPending = false;
				}
			}
			// Mode icons are refreshed last because getShuffleMode and getRepeatMode may fall back
			// to the service, which is only reachable from this point.
			Audio460575.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio460575.this.serviceBound = false;
		}
	};
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private boolean showingTrackInfo;
	/**
	 * One Toast is reused by showToast, so quick successive mode changes replace the text rather
	 * than queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * -1 means no auto-play request; onCreate reads it from the intent extra "AutoPlayTrack" on a
	 * fresh start only.
	 */
	private int autoPlayIndex = -1;
	private int backgroundColor;
	/**
	 * Starting colors; applyThemeColors overwrites accentColor and tintColor before any icon is
	 * tinted.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * Feature switches for the per-row context menu and the share action; onCreateItemContextMenu
	 * and onContextItemSelected both check them.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;

	// Audio cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect, calls switchCache and mergeAndDelete with two cache file names, then starts a
	 * CacheSyncTask to line the cache records up with the current playlist and playback state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			Audio460575.this.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			Audio460575.this.cacheBound = true;
			Audio460575.this.cacheService.switchCache("audio_cache.dat");
			Audio460575.this.cacheService.mergeAndDelete("Audio460575_cache.dat");
			// The task gets an explicit reference to this activity; onStop cancels it and drops
			// the field.
			Audio460575.this.cacheTask = new CacheSyncTask();
			Audio460575.this.cacheTask.activity = Audio460575.this;
			Audio460575.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio460575.this.cacheBound = false;
			Audio460575.this.bindingTask = null;
		}
	};
	private Audio460575.CacheSyncTask cacheTask;

	private View trackInfoView;

	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission round trip;
	 * -1 means none. Every outcome of the flow resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	AudioServiceReceiver audioReceiver;

	/**
	 * Read once from the default display in onCreate.
	 */
	private int rotation = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String trackTitleText;

	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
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
	 * Created on the main thread, so the Runnables posted to it run on the UI thread. Dialog
	 * changes from task callbacks go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and current-time label once a second. It reposts itself through
	 * seekBar.postDelayed only while the service is playing, so it stops on its own after a pause
	 * or stop, and updatePlayerControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// The service reports -1 when it has no position; the label then shows "0:00"
					// instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460575_activity_title);

		// With the inflated id set to NO_ID, the inflated root keeps whatever id its own layout
		// gives it. If inflate returns null, the stub is hidden.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Initialize controls
		if (playButton == null) {
			playButton = ((ImageButton) this.findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) this.findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize list vars
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Rows do not change the recycler's own size, which lets the RecyclerView skip a relayout
		// of itself when the adapter changes.
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		if (appTheme == -1) {
			appTheme = AppTheme.getThemeId(this);
		}

		boolean showingPendingDialog;
		// showingPendingDialog is true when the info dialog was showing or a lookup was still
		// pending (pendingItem restored).
		if (savedInstanceState != null) {
			showingPendingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingPendingDialog;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showingPendingDialog = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 because onSaveInstanceState writes the scroll offset only while the
			// info dialog is visible.
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the status line through setTrackTitle both shows it and keeps
			// trackTitleText in sync for the next save.
			trackTitleText = savedInstanceState.getString("StatusText");
			if (trackTitleText != null) {
				setTrackTitle(trackTitleText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingPendingDialog = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// If the playlist manager is already loading (for instance, a load started before a
		// rotation), no second request is sent. The broadcast from the running job will deliver
		// the playlist.
		if (!Audio460575_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460575_track_types,
					R.array.Audio460575_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The normal load passes a maximum age of 86,400,000 ms (24 hours). When a
				// track-info dialog was showing or pending, it passes 0. How that age is applied
				// is decided by the playlist manager service.
				boolean delayUpdate = !this.showingTrackInfo
						&& !showingPendingDialog;
				loadPlaylist(delayUpdate ? 86400000L : 0L);
			} else {
				// A playlist that is not expandable is built right away from the title, file,
				// description and type arrays, with the saved shuffle and repeat modes, and shown
				// without a service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460575/playlist_19";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio460575_track_files,
						R.array.Audio460575_track_titles,
						R.array.Audio460575_track_descriptions,
						R.array.Audio460575_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start during a running load, the expandable flag is still computed so the
			// refresh action and onStop's save behave correctly; a restored bundle already holds
			// it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460575_track_types, R.array.Audio460575_track_files);
			}
			// An expansion that is still running shows the refresh spinner; before the menu exists
			// the request is stored in refreshProgressShown.
			if (Audio460575_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// The default display can be null, in which case rotation stays -1.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply default theme colors
		applyThemeColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem sub = shuffleMenu.findItem(itemId);
				if (sub != null) {
					sub.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem sub = repeatMenu.findItem(itemId);
				if (sub != null) {
					sub.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause clears it again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the key is omitted and the restore defaults to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", trackTitleText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		// Both services bind together and onStop unbinds both together, so these flags cover the
		// pair.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them. The null checks keep each one registered only once until onStop
		// clears it.
		if (null == this.audioReceiver) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Audio460575.AudioServiceReceiver();
			if (this.audioReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (null == this.ringtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Audio460575.SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Audio460575.PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// Draws the controls right away; until onServiceConnected runs, audioService may still be
		// unset and the disabled state is shown.
		updatePlayerControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio460575_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancelling with interrupt stops the sync loop at its next isCancelled check and
		// suppresses its adapter refresh.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The time blink stops here; onServiceConnected starts it again after the next bind.
		blinker.stop();
		if (null != this.audioReceiver) {
			localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (null != this.ringtoneReceiver) {
			localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// View references are dropped so setTrackTitle and updatePlayerControls look them up again
		// after the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			// trackInfoView is set only by onCreateDialog, so nothing is filled until the dialog
			// has been created at least once.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title is replaced by the "no title" string; every other
					// section below is hidden entirely when its text is empty.
					titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section has a heading, a divider line and a text view that are shown or
				// hidden together. fillTrackInfo sets artist, album and year to empty strings, so
				// after a lookup only title, stream status and description appear.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scroll to position in description text
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// description text; scrolling earlier could be clamped to a shorter
							// content height.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, Audio460575.this.trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Three routes. A stored asset opens an AssetFileDescriptor for AssetInfoTask, a remote
		// file goes to RemoteInfoTask, and a live stream goes to StreamInfoTask. Every route ends
		// in showTrackInfo through the shared listener.
		case DIALOG_GET_INFO:
			if (this.pendingItem != null) {
				final AudioItem item = this.pendingItem;
				if (!item.type.isLiveStream()) {
					this.pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					// The asset path is the playlist folder plus the uri. For example, folder
					// "Audio460575/playlist_19" and uri "a.mp3" give
					// "Audio460575/playlist_19/a.mp3"; a null or empty folder uses the uri as it
					// is.
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						pendingTask = infoTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : "Audio460575/playlist_19";
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If opening the asset fails, the lookup is abandoned and the progress
							// dialog is removed in a posted Runnable, so the removal happens after
							// showDialog has finished preparing it.
							e.printStackTrace();
							pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask infoTask = new RemoteInfoTask(listener);
						pendingTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					}
				} else {
					// A live-stream uri equal to lastBadHtml gets empty metadata at once; any
					// other live stream gets a StreamInfoTask.
					if (!this.isNewHtml(item.uri)) {
						this.showTrackInfo(item, TrackMetadata.empty());
					} else {
						this.pendingItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask listenerTask = new StreamInfoTask(listener);
						pendingTask = listenerTask;
						listenerTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Nothing is pending (for example, the dialog was restored without an item), so
				// the progress dialog is removed once the current show completes.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_INFO);
						}
					});
				}
			}
			break;
		default:
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio460575_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio460575_activity_title);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Returns "audio_event", built from the activity type in lower case.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			// The inflated view is kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its children.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// rebuilt after the next recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GET_INFO:
			ProgressDialog progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling stops the running task and forgets pendingItem, so a later save does not
			// bring the progress dialog back. Nothing happens if no task is registered.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_INFO);
					}
				}
			});
			return progressDlg;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * OFF draws the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in the accent
	 * color, and ALL_TRACKS the plain icon with the accent filter applied last. Any other value
	 * shows the plain tinted icon and returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			int iconColor;
			switch (mode) {
			case OFF:
				repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = tintColor;
				break;
			case ONE_TRACK:
				repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = accentColor;
				break;
			case ALL_TRACKS:
				repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iconColor = accentColor;
				break;
			default:
				repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the secondary tint, and SHUFFLE keeps the current
	 * drawable but tints it with the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			int iconColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = tintColor;
				break;
			case SHUFFLE:
				iconColor = accentColor;
				break;
			default:
				shuffleIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both icons are derived from the effective modes, which are read from preferences before any
	 * playlist fallback.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected final void applyColors(int bgColor, int accentColor) {
		if (bgColor != -1) {
			backgroundColor = bgColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(accentColor);
	}

	private void applyThemeColors(int themeColor) {
		// With -1, the accent becomes the text color of the toolbar theme when the theme attribute
		// exists; otherwise the current accent is kept.
		if (themeColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = themeColor;
			}
		} else {
			accentColor = themeColor;
		}
		// The tint starts equal to the accent and is replaced by the toolbar theme's secondary
		// color for that accent when a toolbar theme is set.
		tintColor = accentColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}
		ImageView playIconView = (ImageView) this.findViewById(R.id.play);
		if (playIconView != null) {
			playIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIconView = (ImageView) this.findViewById(R.id.pause);
		if (pauseIconView != null) {
			pauseIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}
		ImageView prevIconView = (ImageView) this.findViewById(R.id.prev);
		if (prevIconView != null) {
			prevIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIconView = (ImageView) this.findViewById(R.id.next);
		if (nextIconView != null) {
			nextIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat indicators are reset to the tint here; updateModeIcons later
		// re-applies the accent for modes that are on.
		ImageView shuffleIndicatorView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int itemId = view.getId();

			if (itemId == R.id.play) {
				// Play is ignored until the service connection has delivered audioService.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio460575_activity_title);
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (itemId == R.id.prev) {
				// When another playlist is playing, previous and next move only the highlighted
				// row here and leave playback untouched.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step.
				switch (mode) {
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
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info lookup and is offered only when the row has an
				// item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone assignment is offered only on devices that report a phone type;
			// notification, alarm and share depend only on their flags.
			if (showRingtoneItem && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself travels through the manager's
	 * static current playlist, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.action.SAVE", null, this,
				Audio460575_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460575_playlist.json");

		Audio460575_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw. With no stored value
	 * the default is OFF, so null comes back only when there is no preferences object.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * The preference wins. The activity playlist, then the service playlist, then SEQUENTIAL are
	 * used only when readSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity",
				Context.MODE_PRIVATE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Storing pendingItem before showDialog matters: onPrepareDialog reads it to choose and
		// start the lookup task.
		case 6:
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null) {
					this.pendingItem = selectedItem;
					this.showDialog(DIALOG_GET_INFO);
				}
			}
			break;
		case 1:
			if (showRingtoneItem) {
				// When WRITE_SETTINGS is already allowed the flow goes straight to the storage
				// permission; otherwise the settings screen is asked for first and
				// onActivityResult resumes the flow.
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (showNotificationItem) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (showAlarmItem) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestSettingsPermission(3, position);
				}
			}
			break;
		// Shares the selected row's text. Errors are toasted when there is no playlist or the row
		// has no item.
		case 4:
			if (showShareItem) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) {
						String currentPlaying = this.buildNowPlayingText(selectedItem);
						if (currentPlaying.length() == 0) {
							currentPlaying = getString(R.string.listening_to,
									AppTheme.getAppName(this, this.appTheme));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, currentPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		// Download and play. A PendingIntent for the service's play action, carrying the track
		// index, playlist id, manager prefix, title and a nested PendingIntent that reloads the
		// saved playlist file, is given to the cache service as the autoplay intent.
		case 11:
			// Download and play
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, because
					// PendingIntents that differ only in extras would otherwise be matched to one
					// existing instance.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
							Audio460575_PlaylistManager.getPreferenceKeyPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
					}
					Intent loadIntent = Audio460575_PlaylistManager.createLoadIntent(this, "Audio460575_playlist.json");
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						// With the cache service bound it is called directly; otherwise an
						// explicit DOWNLOAD intent starts it with the same uri and autoplay
						// intent.
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getString(R.string.Audio460575_activity_title);
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues a download only, falling back to a DOWNLOAD intent with AUTOPLAY false when the
		// cache service is not bound.
		case 12:
			// Download
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(selectedItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
						cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the selection is ignored.
		case 13:
			// Cancel download
			if (this.playlist != null && cacheService != null) {
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getString(R.string.Audio460575_activity_title);
			break;
		// Pause and stop apply only when the row is the current track of the playlist the service
		// is holding, so another list's playback is not interrupted.
		case 16:
			// Pause
			if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop
			if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// For the current track, seeks to 0 and calls setItemSize with 0; for any other row it
		// only calls setItemSize, and only when the cache service is bound. The rows are redrawn
		// when either branch ran.
		case 18:
			// Reset position
			if (audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSamePlaylist(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(this.playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(this.playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes through the bound cache service, or through a DELETE intent when it is not
		// bound.
		case 19:
			// Delete cached file
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(position);
				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(selectedItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio460575_activity_title);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String currentPlaying = "";
				// While the service has a track prepared, the text is "listening to" with the
				// now-playing text (skipped when it is empty or the "no track" text), followed by
				// the item's uri for remote items. For example, a remote item gives the formatted
				// title, a space and the uri.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						currentPlaying = this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (currentPlaying.length() > 0) {
							currentPlaying += " ";
						}
						currentPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With nothing prepared, the playlist's selected row is described by
					// buildNowPlayingText.
					currentPlaying = this.buildNowPlayingText(playlist.getCurrentItem());
				}
				// With no data about the current track, share the app name instead
				if (currentPlaying.length() == 0) {
					currentPlaying = getString(R.string.listening_to,
							AppTheme.getAppName(this, this.appTheme));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentPlaying);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460575_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Applies the mode to the service, the activity playlist and the icon, then persists it under
	 * REPEAT_MODE so getRepeatMode prefers it from then on. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The activity playlist is shuffled when shuffle turns on. The service playlist is shuffled
	 * too unless it already has the same order, so a shared instance (adopted in
	 * onServiceConnected) is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending action, then asks before opening the system write-settings screen for
	 * this package; the result comes back to onActivityResult with request 50. Decline and cancel
	 * both drop the pending action.
	 */
	private void requestSettingsPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
					Audio460575.this.startActivityForResult(intent, 50);
					break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * If storage permission is missing, the request is made with pendingType as the request code,
	 * after a rationale dialog when the system asks for one. If it is already granted, the action
	 * runs at once. Group 3 maps to ringtone type 4.
	 */
	private void requestStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460575.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					}
				);
				return;
			}
			// With no rationale required, the system prompt appears directly; the answer arrives
			// in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				pendingType);
			return;
		}
		switch (pendingType) {
			case 1:
				setAsRingtone(pendingIndex, 1);
				break;
			case 2:
				setAsRingtone(pendingIndex, 2);
				break;
			case 3:
				setAsRingtone(pendingIndex, 4);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and,
	 * for type 1, a phone. Only then does it start SetRingtoneService with the item, the playlist
	 * folder and the type. Each failed check shows its own toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasPhone() && ringtoneType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage unavailable: unable to set ringtone
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Null gives false, so a null uri counts as already seen; any other uri is new unless it
	 * equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * The cache service resolves a cache file name to a path; it has to be bound and the name
	 * non-empty before the file system is checked.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Null or empty messages are ignored; otherwise the single Toast gets the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present. For example,
	 * title "T", artist "A", year "Y" and no album give "T (A, Y)". A remote item appends a space
	 * and its uri, and an untitled item uses the uri alone. The result is always wrapped in the
	 * "listening to" format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String currentPlaying = "";
		if (item != null) {
			String streamName = item.title;
			if (streamName != null && streamName.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean needArtist = trackArtist != null && trackArtist.length() > 0;
				boolean needAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean needYear = trackYear != null && trackYear.length() > 0;
				if (needArtist || needAlbum || needYear) {
					streamName += " (";
					if (needArtist) {
						streamName += trackArtist;
						if (needAlbum) {
							streamName += ", " + trackAlbum;
						}
						if (needYear) {
							streamName += ", " + trackYear;
						}
					} else if (needAlbum) {
						streamName += trackAlbum;
						if (needYear) {
							streamName += ", " + trackYear;
						}
					} else if (needYear) {
						streamName += trackYear;
					}
					streamName += ")";
				}
				if (item.isRemote()) {
					// Add the stream URL if this is a stream
					if (streamName.length() > 0) {
						streamName += " ";
					}
					streamName += item.uri;
				}
				currentPlaying = streamName;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					currentPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, currentPlaying);
	}

	/**
	 * Maps the ringtone type values 1, 2 and 4 to their labels and throws for anything else;
	 * setAsRingtone passes only those three.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case 1:
				labelId = R.string.ringtone;
				break;
			case 2:
				labelId = R.string.notification_sound;
				break;
			case 4:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(labelId);
	}

	/**
	 * Uses the activity's own preferences, which are separate from the getPrefs file that holds
	 * the modes.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, and NO_POSITION (for example, an empty list)
			// is stored as 0.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Saves the player state name and current index alongside the scroll position,
					// but only when a playlist exists.
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the service's playback
	 * state, off the main thread. A true result tells onPostExecute that some record changed and
	 * the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio460575 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;
			// Does nothing without both a playlist and a bound cache service; the cache and
			// auto-download settings are read once per run.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isPlaying = this.activity.playlist.isSamePlaylist(
							this.activity.audioService.getPlaylist());
					AudioItem nowPlaying = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(nowPlaying);
							// Rows without a cache record skip the cache checks, but may still get
							// a playback state below if they are the current track.
							if (this.activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								// A record flagged downloaded whose file is gone, or any
								// downloaded record when caching is off, loses the flag. A record
								// in state DOWNLOADED without the flag gets the flag back if its
								// file exists, or is reset to NONE.
								if (cacheItem.downloaded) {
									if (!(keepCache && this.activity.cacheFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setItemDownloaded(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCache && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED items are queued again. A PLAYING
								// or STREAMING record that is not the service's current track is
								// set to STOPPED.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.cacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isCurrentItem)) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the record is
							// left as it is.
							if (isPlaying && isCurrentItem) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setItemStatus(uri, newState);
								result = true;
							}
						}
					}
				} else {
					// Without the playback service, only the downloaded-flag checks run; playback
					// states are left untouched.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (keepCache && this.activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCache && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean result = (Boolean) resultObject;
			if (!isCancelled() && result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager service reads the file name and the maximum age; how it treats an older file is
	 * up to that service.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.action.LOAD", null, this,
				Audio460575_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460575_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Looks the view up lazily, so it still works after onStop has cleared other view references.
	 */
	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * The common gate: controls, receivers and previous/next act on the service only while it
	 * holds a playlist the activity considers the same.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Seeds the manager's current playlist with an expander that has the name, modes and owner
	 * class but no tracks. The intent carries the resource array ids, so the service builds the
	 * tracks, saves them to the file (SAVE_AFTER_EXPANDING) and later broadcasts
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio460575_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460575/playlist_19";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio460575_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460575_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460575_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460575_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460575_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460575_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		// The spinner stays up until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// hides it.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. The saved scroll
	 * position is restored, and then any pending auto-play runs with the same rules as
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio460575));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// With no index and no pending auto-play, it returns early and leaves
				// autoPlayPending as it is.
				if (!this.autoPlayPending) {
					return;
				}
				boolean isPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * refreshProgressShown so onCreateOptionsMenu can do it later.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			this.refreshProgressShown = false;
		} else {
			this.refreshProgressShown = true;
		}
	}

	/**
	 * Always clears the pending request, even before the menu exists, so a later menu build shows
	 * no spinner.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.refreshProgressShown = false;
	}

	// Brings the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// At both call sites this.playlist has already been set to newPlaylist. If the service's
		// playlist does not match it and is a different playlist, it returns early. If it is the
		// same playlist, the service's current track is found in the new list before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's own index is trusted only while it still points at
					// the service's current item. Otherwise that item is searched in the new list
					// by identity and then by uri, and -1 means not found.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist inherits the service's playback state, so rows show playing or
				// paused correctly after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Selects the row, hands the playlist to the service with auto-play off, and sends the play
	 * action with the index. If the connection was lost, it binds again with the same intent so
	 * onServiceConnected refreshes the controls; otherwise they are refreshed here.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		// recyclerView must already exist; the item is read from the adapter, and nothing is sent
		// if the row has none or the service is not connected.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			this.startService(intent);

			// Dropping the view reference makes the next setTrackTitle look the title view up
			// again.
			this.trackTitleView = null;

			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playback is running on this screen's playlist; otherwise play
		// is shown, so exactly one of the two is visible.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = ((ImageButton) this.findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Real metadata (anything other than the TrackMetadata.empty() instance, compared by identity)
	 * adds the song title under the item title after a blank line, and fills the stream text. For
	 * example, item "Radio" with song "Tune" becomes "Radio", a blank line, then "Tune".
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			// One line each for online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
						Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		// Artist, album and year are always cleared, and the description comes from the playlist
		// item rather than the metadata.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a task listener. Pending state is cleared at once, and the dialog swap is posted
	 * so it runs on the main thread after the callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (this.handler != null) {
			// Removing the progress dialog before filling the fields and resetting the scroll
			// means the new info dialog opens at the top.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist, so another
	 * list's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(actionName)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The state name arrives as a string extra and is turned back into the enum. After
				// any state change all rows are redrawn so the playing row updates.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// While preparing, the title follows the service, the pause button shows, and the
				// time resets to "0:00".
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// On stop the title is cleared unless it already shows the "no track" text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (trackTitleText != null
							&& !trackTitleText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Pausing shows play and starts blinking the time; Playing above stops the blink
				// and refreshes the controls, which also restarts the progress updater.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(actionName)) {
				// Position updates apply only while a seek bar is attached (onStop clears it).
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". A non-empty text that arrives while the
				// service is stopped blanks the title, unless it already shows "no track".
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& trackTitleText != null
							&& !trackTitleText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(actionName)
					&& "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(actionName)) {
				// Player errors replace the title text; a missing message leaves the title as it
				// is.
				String playerError = intent
						.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (playerError != null) {
					setTrackTitle(playerError);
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
	 * Receives the manager's results. LOADED and EXPANDED replace the playlist and reapply the
	 * saved modes, NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING only
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// old list; a service with no playlist also counts.
				boolean isServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Audio460575.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio460575.this.getShuffleMode();

				Playlist loadedPlaylist = Audio460575_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio460575.this.playlist = loadedPlaylist;
					Audio460575.this.playlist.repeatMode = repeatMode;
					Audio460575.this.playlist.shuffleMode = shuffleMode;

					// The service is synced first, then the rows and icons are redrawn from the
					// new list.
					syncServicePlaylist(Audio460575.this.playlist);
					Audio460575.this.refreshPlaylistView();
					Audio460575.this.updateModeIcons();
					Audio460575.this.savePlaylist();

					// If the service was following the old list, it now gets the new one.
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// When no saved playlist could be loaded, the playlist is expanded from the resource
			// arrays instead.
			if ("com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
				Audio460575.this.expandPlaylist();
				return;
			}
			// Same handover as LOADED but without a save here, since expandPlaylist asked the
			// service to save after expanding; the spinner is hidden even if no playlist came
			// back.
			if ("com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
				boolean isServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Audio460575.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio460575.this.getShuffleMode();

				Playlist loadedPlaylist = Audio460575_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio460575.this.playlist = loadedPlaylist;
					Audio460575.this.playlist.repeatMode = repeatMode;
					Audio460575.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio460575.this.playlist);
					Audio460575.this.refreshPlaylistView();
					Audio460575.this.updateModeIcons();

					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			// ERROR broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes the UI
			// here.
			if (!"com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
					&& "com.mivorio.dev717264.app887919.Audio460575.PlaylistManager.broadcast.ERROR".equals(actionName)) {
				String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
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
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
				"com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(actionName);
			}
		}
	}

	/**
	 * Looks up the seek bar on every call because onStop clears it. When the service plays this
	 * playlist, the bar gets the duration, position and a seek listener. Otherwise every control
	 * is reset to the idle state.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					this.seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or it shows "no
					// track", so an error message or restored text is not overwritten.
					if (trackTitleView == null || trackTitleText == null
							|| trackTitleText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the once-a-second updater; it stops rescheduling itself when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist; the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Another playlist is playing, so disable the controls here.
			seekBar.setEnabled(false);
			// Disabled state: progress and times go to zero, play shows, the title reads "no
			// track", and the blink stops so the time stays visible.
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks the bar up if needed and zeroes both the bar and the current-time label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The text is kept in trackTitleText even when the view is missing, so onSaveInstanceState can
	 * save it and it can be compared against "no track" later.
	 */
	private void setTrackTitle(String title) {
		trackTitleText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Safe to call repeatedly from state broadcasts and connection callbacks; the blinker toggles
	 * the current-time label until stopped.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing while the time view has not been looked up; otherwise it stops the timer and
	 * leaves the label visible, whatever the last tick did.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
