/*
 * Hosts the screen for one app-bundled audio playlist: it lists the tracks, drives playback
 * through a bound AudioService and keeps per-track download state in sync through a bound
 * AudioCacheService. onCreate builds the controls and either builds the playlist straight from
 * resource arrays or asks Audio460667_PlaylistManager to load or expand it in the background.
 * onStart binds both services and registers local broadcast receivers, and onStop saves, unbinds
 * and unregisters them, so all service-driven UI updates happen only between those two calls.
 * Playlists pass between the activity, the manager and the service through the manager's static
 * loaded-playlist slot and AudioService.setPlaylist. Context-menu actions cover track info
 * dialogs, sharing, downloads and setting a track as ringtone, notification or alarm sound, which
 * first walks a write-settings and storage-permission flow.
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
 * Activity that serves as click listener for the control buttons and as context-menu and
 * item-click listener for the PlaylistAdapter rows, so every row and button action is routed back
 * into the methods below.
 */
public class Audio460667 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabledByDefault = true;
	/**
	 * Decides in shouldShowAds whether ads may be shown; it is static, so one gate is shared by
	 * every instance of this activity.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	private int controlsColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; written in onSaveInstanceState, restored in
	 * onCreate and applied in onPrepareDialog so a recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	TrackInfoTask infoTask;
	/**
	 * Stream URL compared by differsFromLastBadHtml before a live-stream info fetch; when the URL
	 * equals it, no fetch starts and empty metadata is shown. Saved and restored with the instance
	 * state; volatile because other threads may read it.
	 */
	volatile String lastBad7Html;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are present; onCreate
	 * clears it, and it is cleared again whenever an autoplay or resume is handled.
	 */
	private boolean resumePending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner should turn but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu starts the spin once the item is found.
	 */
	private boolean progressSpinning;
	/**
	 * Keeps the refresh item in the options menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is up; the dialog's OK and cancel handlers clear it,
	 * and it is saved so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader pendingItemLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet known; onCreate fills it from AppTheme and it is used to look up the app
	 * name for share text.
	 */
	int appId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission;
	 * -1 in either means nothing is pending. They must survive the trip to the system settings
	 * screen and back through onActivityResult or onRequestPermissionsResult.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by whichever of onServiceConnected or refreshPlaylistAdapter first sees both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The playback UI is refreshed before the playlist is reconciled, so controls show the
			// service's state at once even when no playlist is loaded yet.
			updatePlaybackUi();
			// A paused track on this playlist is signalled by blinking the current-time text.
			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays this same playlist, its instance is adopted
					// so the activity and the service share one object and see the same current
					// index, shuffle order and player state; the adapter is repointed to it.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// An empty or absent service playlist is replaced with the activity's own,
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending autoplay starts only when the service is stopped or paused on a
				// different playlist, so a track already playing or paused on this list is left
				// alone. Example: autoPlayTrack 4 while the service is paused on this same
				// playlist starts nothing, but autoPlayTrack is still reset to -1.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					resumePending = false;
				}
				else if (resumePending)
				{
					playTrack(0);
					resumePending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Cache binding: once connected, the service switches to the shared cache file, merges the
	 * older per-activity cache into it, and only then starts CacheSyncTask, so the sync sees the
	 * merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460667_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.host = Audio460667.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader reference is dropped with the cache binding it depended on.
			pendingItemLoader = null;
		}
	};
	/**
	 * Tick handler for BlinkTimer: each tick flips the current-time text between visible and
	 * invisible, giving the paused-track blink; showCurrentTime stops it and forces the text
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Seek bar refresher: reads the service position and, only while the service is playing,
	 * reposts itself with a 1000 ms delay, so it stops by itself once playback pauses or stops. A
	 * position of -1 sets the bar to -1 and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void applyColors(int backgroundColor, int themeColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlsColor);
		}
		applyThemeColors(themeColor);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460667_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460667_activity_title);

		// The controls live in a ViewStub that is inflated once here; if inflation yields nothing,
		// the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated controls keep the ids from their own
			// layout.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}
		// The play and pause buttons may already be cached by updatePlayPauseButtons, so they are
		// only looked up when still null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip relayout of itself when rows change; the list is a
		// plain vertical linear list.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppTheme.getThemeId(this);

		boolean loadTrackInfo;
		// Restores dialog and refresh state after recreation; a saved in-flight info request
		// (GettingTrackInfo) counts like an open info dialog for the load decision below.
		if (savedInstanceState != null) {
			loadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = loadTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				loadTrackInfo = true;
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
			progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			loadTrackInfo = false;

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumePending = false;
		// While the playlist manager is not busy, an expandable playlist is loaded through the
		// manager service, which answers with a broadcast; otherwise the playlist is built right
		// here from the resource arrays and the list is filled at once.
		if (!Audio460667_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460667_track_types, R.array.Audio460667_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 86400000 ms (24 h) normally, and 0 when the track info dialog is
				// shown or was being fetched.
				loadPlaylist(!showingTrackInfo && !loadTrackInfo
					? 86400000L
					: 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio460667/playlist_107";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio460667_track_files, R.array.Audio460667_track_titles, R.array.Audio460667_track_descriptions, R.array.Audio460667_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// When the manager is already loading, its result will arrive as a broadcast; a fresh
			// start still recomputes whether the playlist is expandable, and the spinner is
			// started if the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460667_track_types, R.array.Audio460667_track_files);
			}
			if (Audio460667_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyThemeColors to derive the icon color from the toolbar theme instead of a
		// given color.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action with its own icon when sharing is on, and removed
		// from the menu otherwise.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item is kept for expandable playlists and remembered so the spinner can
		// expand it as an action view; a spin requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressSpinning)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes; shuffle maps SEQUENTIAL to off
		// and anything else to on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat maps ONE_TRACK to single and ALL_TRACKS to all; OFF or any other value
				// checks the off entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the track position as their item id and the action as their group id
		// (see onCreateItemContextMenu); an id of -1 is not a track and goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// Groups 1 to 3 set a track as ringtone, notification or alarm sound. Example: group 3 at
		// position 5 on a device that needs write-settings approval calls
		// requestWriteSettingsPermission(3, 5); otherwise applyTrackAsSound(3, 5) runs at once.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings())
					applyTrackAsSound(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			return true;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					applyTrackAsSound(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			return true;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					applyTrackAsSound(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			return true;
		// Share sends describeItem text as plain text; a missing playlist or item shows an error
		// toast and no chooser starts.
		case 4:
			if (shareMenuEnabled) {
				Intent shareItem = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String text = describeItem(selectedItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppTheme.getAppName(this, appId));
						shareItem = new Intent(Intent.ACTION_SEND);
						shareItem.setType("text/plain");
						shareItem.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareItem != null)
					startActivity(shareItem);
			}
			return true;
		// Track info: remembers the item and opens the progress dialog, whose onPrepareDialog
		// starts the fetch.
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					gettingTrackInfo = selectedItem;
					showDialog(3);
				}
			}
			return true;
		// Download then play: builds a PLAY intent for the service with the track index, playlist
		// id and manager prefix, plus a pending intent that reloads the saved playlist file, and
		// hands it as a PendingIntent with the download request. Separate request codes from
		// IdGenerator keep these PendingIntents from matching and replacing one another. Live
		// streams and non-downloadable items are skipped.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					int code = IdGenerator.next();

					Playlist playlist = this.playlist;
					String title = selectedItem.title;

					Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
					startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
					startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
					startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460667_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
					Intent loadIntent = Audio460667_PlaylistManager.createLoadIntent(this, "Audio460667_playlist.json");
					startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, code, startIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise the request goes out
						// as a DOWNLOAD intent with autoplay on.
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
						return true;
					}
					eventName();
					getString(R.string.Audio460667_activity_title);
				}
			}
			return true;
		// Download only: queued on the bound cache service, or sent as a DOWNLOAD intent with
		// autoplay off.
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
						cacheService.queueDownload(selectedItem.uri);
				}
			}
			return true;
		// Cancel download needs a bound cache service; without one the item is ignored.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null)
					cacheService.cancelDownload(selectedItem.uri);
			}
			return true;
		case 14:
		case 15:
			playTrack(position);
			eventName();
			getString(R.string.Audio460667_activity_title);
			return true;
		// Pause and stop apply only when this position is the current track of the playlist the
		// service is playing; other rows do nothing.
		case 16:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		// Rewind: the current track seeks to 0 and its cached size is reset; any other track only
		// gets its cached size reset, which needs the cache service. The list is refreshed only
		// when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean updateView = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemSize(playlist.getUri(position), 0);
					updateView = true;
				}
				else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(position), 0);
					updateView = true;
				}
				if (updateView) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
		// Delete cache goes through the bound service, or through a DELETE intent when not bound.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
					else
						cacheService.deleteCache(selectedItem.uri);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Fills the track info dialog from the trackInfo fields; each of artist, album, year,
		// stream status and description shows its heading, separator line and text when non-empty,
		// and all three are set GONE otherwise. An empty title shows the no-title string.
		case 2:
			{
				if (!showingTrackInfo || trackInfoView == null)
					break;
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView2 = scrollView;
							// Scrolling is posted so it runs after the dialog's layout pass, when
							// the scroll view has a height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			{
				// Progress dialog: starts the metadata fetch for the remembered item; without one
				// the dialog removes itself on the next handler turn.
				final AudioItem selectedItem = gettingTrackInfo;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// Live streams start a stream-info fetch only when the URL differs from
						// lastBad7Html; otherwise the dialog shows at once with empty metadata.
						if (differsFromLastBadHtml(selectedItem.uri)) {
							gettingTrackInfo = selectedItem;
							TrackInfoTask.Listener streamCompleted = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata info) {
									showTrackInfo(selectedItem, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(streamCompleted);
							infoTask = task;
							task.execute(new String[]{selectedItem.uri});
						}
						else {
							showTrackInfo(selectedItem, TrackMetadata.empty());
						}
						break;
					}
					gettingTrackInfo = selectedItem;
					TrackInfoTask.Listener infoCompleted = new TrackInfoTask.Listener() {
						// The result is stored into the trackInfo fields on the activity's
						// handler, which then swaps the progress dialog for the info dialog; a
						// missing song title falls back to the item's own title, and the
						// stream-status field is emptied.
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							final String title = metadata.getSongTitle();
							final String album = metadata.album;
							final String artist = metadata.artist;
							final String year = metadata.year;
							infoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : selectedItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = selectedItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset tracks are opened from the asset tree under the playlist folder, or
					// the fixed default folder when no playlist is loaded. Example: folder "f" and
					// uri "a.mp3" open "f/a.mp3"; an empty folder opens "a.mp3" as is.
					if (selectedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoCompleted);
						infoTask = task;
						try {
							String path = selectedItem.uri;
							String folder = playlist != null ? playlist.folder : "Audio460667/playlist_107";
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(selectedItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// Any other item is fetched by URI.
						RemoteInfoTask task = new RemoteInfoTask(infoCompleted);
						infoTask = task;
						task.execute(new String[]{selectedItem.uri});
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields after the dialog is built.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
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
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch and forgets the item; the
			// dialog is removed rather than dismissed so the next request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackInfo = null;
						Audio460667.this.removeDialog(3);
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

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together, once; serviceBinding blocks a second bind while the
		// first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when none is held, and onStop unregisters and nulls it,
		// so starts and stops stay paired.
		if (audioServiceReceiver == null) {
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Refreshes controls from a service that may already be bound.
		updatePlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list scroll position is saved on every pause so restoreListPosition can return to
		// it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Audio460667_PlaylistManager.isSaving(this))
			savePlaylist();
		// The cache sync is cancelled so it stops reading host fields while the activity is
		// stopped.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding happens whether the connection completed or is still pending, and both flags
		// are cleared so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are dropped so they are looked up again after a restart; the spinner is stopped
		// because the menu may be rebuilt.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the manager's last status decides: EXPANDED expands
		// again, SAVED loads the saved file with a 24 h max age, and any other status changes
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460667_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The in-flight info item is saved so the fetch restarts after recreation; the dialog's
		// scroll offset is captured only while it is visible.
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBad7Html);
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
		outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
		// Flags that the activity is being recreated with retained state; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so it does not report back into a destroyed activity;
		// the blink timer is stopped for the same reason.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending sound type from applyTrackAsSound; code 3 is passed to
		// setTrackAsSound as ringtone type 4 (alarm). The pending pair is cleared whatever the
		// result.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingIndex, 1);
				break;
			}
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingIndex, 2);
				break;
			}
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingIndex, 4);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 50 returns from the write-settings screen; if writing is now allowed the pending
		// request is retried, otherwise it is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1)
					applyTrackAsSound(pendingType, pendingIndex);
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		eventName();
		getString(R.string.Audio460667_activity_title);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
			case R.id.play:
				// Play hands the activity's playlist to the service and starts its current index,
				// or index 0 with no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getString(R.string.Audio460667_activity_title);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local current index moves and the list is redrawn to show it.
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.indicator_shuffle:
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast.
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
					// toast for each step.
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
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getString(R.string.Audio460667_activity_title);
			handled = true;
			break;
		case R.id.share:
			{
				// Share text comes from the service when it has a track prepared: the now-playing
				// title unless it is the no-track text, plus the URI for remote items. Without a
				// prepared service, the playlist's current item is described; an empty result
				// falls back to the app name.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += selectedItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppTheme.getAppName(this, appId));
				Intent shareItem = new Intent(Intent.ACTION_SEND);
				shareItem.setType("text/plain");
				shareItem.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareItem);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries need a loaded playlist; without one they fall through to the
			// superclass.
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
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference is taken first; readShuffleMode returns null only when no
		// preferences object exists, and otherwise yields the stored name or its SEQUENTIAL
		// default, so the playlist and service values are fallbacks. An unknown stored name makes
		// valueOf throw.
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode != null)
			return mode;
		if (playlist != null)
			return playlist.shuffleMode;
		if (audioService != null)
			return audioService.getShuffleMode();
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same precedence as getShuffleMode: preference, then playlist, then service, then OFF.
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode != null)
			return mode;
		if (playlist != null)
			return playlist.repeatMode;
		if (audioService != null)
			return audioService.getRepeatMode();
		return Playlist.RepeatMode.OFF;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist is reshuffled when shuffle turns on. The service's playlist is
		// reshuffled only when its order differs from the local one, so a shared instance is not
		// shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& !(playlist != null && servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		// The mode is written synchronously with commit so the next read of the preference already
		// sees it.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button value it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
			return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return null;
	}

	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
			return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return null;
	}

	/**
	 * True whenever the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.action.LOAD", null, this, Audio460667_PlaylistManager.class);
		// The manager reads the named file and its max age; the result comes back as a LOADED or
		// NOT_LOADED broadcast.
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460667_playlist.json");
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	// Remembers to start the animation later when the refresh item is not created yet.
	private void startRefreshAnimation() {
		// A successful expand clears the deferred flag so onCreateOptionsMenu does not start it
		// again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressSpinning = false;
		}
		else
			progressSpinning = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressSpinning = false;
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created once and afterwards only repointed, which keeps the list's scroll
		// and row state.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460667));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		// Mirrors the autoplay rule of onServiceConnected; with neither autoplay nor a pending
		// resume it returns and leaves the flags as they are. A resume, unlike in
		// onServiceConnected, starts only when the service is stopped or paused elsewhere.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!resumePending)
					return;
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			}
			resumePending = false;
		}
	}

	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460667_PlaylistManager.class);

		// An empty playlist carrying the name and current modes is placed in the manager's static
		// slot; the manager fills it from the four resource arrays, saves it to the JSON file and
		// broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio460667/playlist_107";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio460667_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460667_track_files);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460667_track_titles);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460667_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460667_track_types);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460667_playlist.json");

		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.action.SAVE", null, this, Audio460667_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460667_playlist.json");
		// The playlist goes to the manager through the same static slot, so it must be set before
		// the SAVE intent is handled.
		Audio460667_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible; the
			// playlist's player state and current index are stored beside it.
			int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == RecyclerView.NO_POSITION) {
				offset = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", offset);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void playTrack(int index) {
		// The current index is set first so the playlist handed to the service already points at
		// the chosen track. A missing adapter row or service starts nothing.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
			startService(startIntent);

			// titleView is dropped so the title is looked up again; an unbound service is bound
			// with the same intent, and once bound the UI refreshes from onServiceConnected.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private boolean differsFromLastBadHtml(String url) {
		// False for a null URL, and false when it equals lastBad7Html.
		return url != null && !url.equals(lastBad7Html);
	}

	private boolean cacheFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the
		// service's path for it.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private String describeItem(AudioItem item) {
		// Builds the "listening to" text: the title, then album, artist and year joined with
		// commas in parentheses, skipping empty parts, then the URI for remote items. Example:
		// title Song, no album, artist A, year 1999 gives "Song (A, 1999)". Without a title the
		// URI alone is used.
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackName = title;
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveArtist = item.artist != null && item.artist.length() > 0;
				boolean haveYear = item.year != null && item.year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(title);
					builder.append(" (");
					if (haveAlbum) {
						builder.append(item.album);
						if (haveArtist) {
							builder.append(", ");
							builder.append(item.artist);
						}
						if (haveYear) {
							builder.append(", ");
							builder.append(item.year);
						}
					}
					else if (haveArtist) {
						builder.append(item.artist);
						if (haveYear) {
							builder.append(", ");
							builder.append(item.year);
						}
					}
					else if (haveYear) {
						builder.append(item.year);
					}
					builder.append(")");
					trackName = builder.toString();
				}
				if (item.isRemote()) {
					if (trackName.length() > 0)
						trackName += " ";
					trackName += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				trackName = item.uri;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	private void setTrackTitle(final String title) {
		// The text is also kept in statusText, which is saved with the instance state and checked
		// against the no-track text elsewhere.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void applyThemeColors(int color) {
		// With -1 the icon color comes from the toolbar theme's text color; if the theme attribute
		// is 0 the previous iconColor stays. The shuffle and repeat indicators use a secondary
		// accent derived from the icon color.
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				iconColor = color;
			}
		}
		else
			iconColor = color;

		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the icon
		// color, ALL_TRACKS the repeat icon in the icon color.
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = iconColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		// A single Toast is reused, so a new message replaces the one on screen instead of
		// queueing behind it.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackAsSound(int position, int ringtoneType) {
		// Checks run in order: mounted external storage, a valid item, not a live stream, and a
		// phone radio when type 1 (ringtone) is asked; each failure shows its own toast and stops.
		// The work is then handed to SetRingtoneService with the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == 1) {
					int msg = R.string.unable_to_set_ringtone_on_wifi;
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service, so only a device that reports
		// no phone type is refused a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks if external storage is available for read and write
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsPermission(int type, int position) {
		// The pending pair is stored before the dialog so onActivityResult can retry after the
		// settings screen; declining or cancelling clears it.
		pendingType = type;
		pendingIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, 50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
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

	private boolean canWriteSettings() {
		// Writing system settings needs special approval only from API 23 (M) on; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	private void applyTrackAsSound(int type, int position) {
		// Needs storage write permission; without it a rationale dialog or a direct request
		// follows, with the sound type (1 to 3) as request code so onRequestPermissionsResult can
		// resume. When already granted, types 1, 2, 3 map to ringtone types 1, 2, 4 and the
		// pending pair is cleared.
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460667.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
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
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingType);
			}
		}
		else {
			switch (pendingType) {
			case 1:
				setTrackAsSound(pendingIndex, 1);
				break;
			case 2:
				setTrackAsSound(pendingIndex, 2);
				break;
			case 3:
				setTrackAsSound(pendingIndex, 4);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private String soundTypeLabel(int type) {
		int resid;
		// Only 1, 2 and 4 are valid; any other value, including the context group value 3, throws
		// IllegalArgumentException.
		switch (type) {
		case 1:
			resid = R.string.ringtone;
			break;
		case 2:
			resid = R.string.notification_sound;
			break;
		case 4:
			resid = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resid);
	}

	private void showTrackInfo(final AudioItem track, final TrackMetadata info) {
		// The fetch is finished here; the dialog swap runs on the handler so it happens on the
		// activity's thread.
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(track.uri);
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, TrackMetadata info) {
		String description;
		// Empty metadata is detected by identity with TrackMetadata.empty(). Otherwise the title
		// becomes the item title, a blank line and the song title, and the stream-status text
		// lists online or offline (online when status is non-zero), listeners, peak, max and
		// bitrate, one per line.
		if (info != null && info != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
			description = new StringBuilder()
				.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newLine)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			// SEQUENTIAL shows the shuffle icon in the accent color; SHUFFLE keeps the current
			// drawable and uses the icon color.
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = iconColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Matches the loaded playlist's current track to the one the service is playing, then hands it to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A matching service playlist is left unchanged; a different playlist that is not
				// the same as the loaded one returns early, and the service keeps its own.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					// The loaded playlist's index is taken from the service's index when that item
					// is the service's current item; otherwise the current item is searched by
					// identity, then by URI. Example: the service plays item X at index 2, but the
					// loaded list holds X at 5, so index 5 becomes current.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = loadedPlaylist.indexOf(currentItem);
							if (serviceIndex == -1)
								serviceIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							serviceIndex = -1;
					}
					if (loadedPlaylist.isValidIndex(serviceIndex))
						loadedPlaylist.setCurrentIndex(serviceIndex);
				}
				// The loaded playlist takes the service's playback state before replacing the
				// service's playlist.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up each time because onStop drops it. Without a service on this
		// playlist, the controls reset to 0:00 and the no-track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTime();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		// Only a prepared player has a duration; its title replaces the status only when none is
		// shown yet or it is the no-track text, so a message already shown is kept.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			// Starts the once-per-second refresher only while playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
			seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only when the service is on this playlist; the time
				// text follows the drag in every case.
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistPlaying())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service is on this playlist; play shows otherwise.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showCurrentTime() {
		// Stops the blink and leaves the time text visible, since the blink may have left it
		// hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void resetProgress() {
		// The seek bar is looked up again if onStop dropped it.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each item's id is the track position, which onContextItemSelected reads back; the group
		// id picks the action. Info appears only for a real item, and the ringtone entry only on
		// devices with a phone radio.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Receives the ringtone result and error broadcasts and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to push the new playlist to the service is decided before the playlist
				// field is replaced: only when the service has none or holds the same playlist.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460667_PlaylistManager.getLoadedPlaylist();
				// The loaded playlist takes the current repeat and shuffle modes, is synced with
				// the service, shown and saved back.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// Resumes the paused-track blink for the newly loaded playlist.
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the playlist from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion is handled like a load, without saving it again, and the spinner stops
				// even when no playlist arrived.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460667_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev717264.app887919.Audio460667.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Has an empty onReceive, so any broadcast it gets changes nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this activity's are ignored.
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// Preparing shows the title and pause button with progress at zero; Stopped resets
				// progress and blanks the title unless it already shows no track; Playing
				// refreshes all controls; Paused shows play and blinks the time. The list is
				// redrawn afterwards for every state.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					showCurrentTime();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					showCurrentTime();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text; a non-empty text is blanked while the
				// service is stopped and a real title is still shown.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with playback, on a background thread,
	 * reading the host's fields through host, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio460667 host;

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Needs both a playlist and a bound cache service; otherwise it returns false and the
			// list is not redrawn.
			if (host.playlist != null && host.cacheService != null) {
				boolean changedOne = false;
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				boolean queueCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (host.audioService != null) {
					// When the service plays another playlist, an empty item stands in as the
					// current one to compare against.
					boolean currentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist
						? host.audioService.getCurrentItem()
						: AudioItem.empty();
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (host.cacheService.hasCacheItem(uri)) {
							CacheItem cacheItem = host.cacheService.getCacheItem(uri);
							// A downloaded flag is cleared unless auto download is enabled and the
							// file exists; a DOWNLOADED state without the flag gets the flag when
							// the file exists, or goes back to NONE. Example: a downloaded entry
							// whose file was deleted is marked not downloaded and the list is
							// refreshed.
							if (cacheItem.downloaded) {
								if (!(autoCacheEnabled && host.cacheFileExists(cacheItem.fileName))) {
									host.cacheService.setItemDownloaded(uri, false);
									changedOne = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCacheEnabled && host.cacheFileExists(cacheItem.fileName))
									host.cacheService.setItemDownloaded(uri, true);
								else
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changedOne = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are requeued only if downloadable; PLAYING or STREAMING
							// entries that are not the service's current track become STOPPED.
							if (queueCacheEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()
									&& !item.type.isLiveStream()) // no point in pre-caching a live stream
									host.cacheService.queueDownload(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!currentPlaylist || !isCurrent) {
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changedOne = true;
								}
							}
						}
						// The service's current track is marked STREAMING or PLAYING while
						// playing, or PAUSED while paused.
						if (currentPlaylist && isCurrent) {
							if (host.audioService.isPlaying()) {
								host.cacheService.setItemStatus(uri, host.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING);
								changedOne = true;
							}
							else if (host.audioService.isPaused()) {
								host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changedOne = true;
							}
						}
					}
				}
				else {
					// Without a service only the download flags and states are reconciled.
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.cacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = host.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(autoCacheEnabled && host.cacheFileExists(cacheItem.fileName))) {
										host.cacheService.setItemDownloaded(uri, false);
										changedOne = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCacheEnabled && host.cacheFileExists(cacheItem.fileName))
										host.cacheService.setItemDownloaded(uri, true);
									else
										host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changedOne = true;
								}
							}
						}
					}
				}
				return changedOne;
			}
			else if (host.playlist != null) {
				AudioCacheService service = host.cacheService;
			}
			return false;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only after an uncancelled run that changed an entry.
			if (!isCancelled() && result && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
