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

public class Audio460699 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean featureEnabled = true;

	/**
	 * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it
	 * whether ads are allowed for the "none" key.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/* package */ int themeIndex = -1;
	/**
	 * Set only by applyColors when the incoming primary color is not -1, and then painted onto the
	 * music controls bar.
	 */
	private int controlsBackgroundColor;

    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Set when startRefreshing runs before the options menu exists, so onCreateOptionsMenu can
     * show the progress once refreshMenuItem is available; kept across recreation through the
     * instance state.
     */
    private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists, whose contents the playlist manager can re-expand on demand.
	 */
	private boolean needRefreshAction;
	/**
	 * The activity's own playlist; it can be replaced by the service's instance when both describe
	 * the same playlist, or by the playlist manager's result after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Null until the options menu keeps a refresh item; start and stop of the refresh progress
	 * both check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * When true, track 0 is played once both the service and the playlist are available; both
	 * places that honor it clear it afterwards.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 meaning none; whichever
	 * of onServiceConnected or setupPlaylistAdapter first sees both a service and a playlist
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * permission dialogs and the write-settings screen, -1 meaning nothing pending; every outcome
	 * path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object is reused so a new shuffle or repeat message replaces the one still on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

	/**
	 * Tint colors for the control icons and texts; applyThemeColors recomputes both, and the
	 * indicator updates read them.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * True when the track arrays must be expanded by the playlist manager; it decides whether
	 * onStart, onRestart and onStop load, refresh or save the playlist, and it survives recreation
	 * through the instance state.
	 */
	private boolean playlistExpandable;

	private boolean configChanging;

	/**
	 * Together with bindingInProgress this keeps onStart from binding twice; onStop clears both
	 * after unbinding, and playTrack rebinds when the flag is false.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheObserver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Feature switches for the context and options menus; a false value both hides the menu entry
	 * and makes its handler ignore the selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Track-info dialog state: whether dialog 2 is up, its scroll offset, the item being fetched
	 * and the text shown in each section, all written to and read from the instance state so the
	 * dialog survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared by needUpdateTrackInfo against a live stream's URI; a matching value makes the info
	 * dialog skip the network fetch and show the item without metadata.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Created during field initialization on the main thread, so runnables posted from the
	 * track-info task callbacks run on the UI thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Current phase of the paused-time blink; blinkTimer flips it on each tick.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and get() may yield null, so the code
			// below checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first, against whatever playlist the service already holds,
			// before the playlist handoff below.
			updatePlaybackUi();

			// A service that reconnects while paused on this playlist makes the current time
			// blink, matching what the Paused broadcast would have done.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: the service holds a non-empty copy of the same playlist, which the
			// activity adopts so it keeps the service's current index and state; the service holds
			// nothing or an empty list, which gets the activity's list; or it holds a different
			// non-empty playlist, which is left alone.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// Hand the activity's playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a track already playing or paused here is not restarted; the index
				// is consumed in every case so it fires at most once.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService still points at the old object until
			// onDestroy drops it.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is switched to the shared cache file and told to merge and delete
            // this screen's own cache file, and only after both calls is CacheSyncTask started, so
            // the sync reads the cache after the switch.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460699_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460699.this;
			cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Dropped along with the binding flag so nothing keeps reporting into a disconnected
			// cache service.
			cacheObserver = null;
        }
    };

	/**
	 * Each tick toggles the current-time label between visible and invisible; until setCurrentTime
	 * has looked the view up, ticks do nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second and mirrors the position into the seek bar and the
	 * current-time label; a position of -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				// Reposts itself only while the service reports playing, so the polling ends by
				// itself on pause or stop and updatePlaybackUi starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460699_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void applyColors(int primaryColor, int secondaryColor) {
		// A primary color of -1 leaves the controls background as it was; the secondary color goes
		// on to applyThemeColors, where -1 means deriving the color from the toolbar theme.
		if (primaryColor != -1) {
			controlsBackgroundColor = primaryColor;
			final LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(secondaryColor);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
	
		// Show the ad (if we have any)
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Expanding the refresh item's action view shows the progress indicator; when the menu is not
     * built yet the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Menu hasn't been created yet
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a deferred start cannot show progress after the
        // work it stood for has ended.
        startProgressWhenReady = false;
    }

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				// Play pushes the activity's playlist to the service and starts it on the selected
				// track, falling back to index 0 without a playlist; pause and stop below likewise
				// act only when a service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio460699_activity_title);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local selection moves and the list redraws so the highlight
				// follows, and without a playlist a toast reports it.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step persisted and
				// announced by a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				break;
			default:
				break;
		}
	}

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack
		// would set them as current.
		if (itemIndex < 0) {
			return;
		}

        playTrack(itemIndex);

        getEventName();
        getString(R.string.Audio460699_activity_title);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
		// Each entry's group id names the action and its item id carries the track index, which
		// onContextItemSelected reads back; group 6 (track info) is offered only for a real item,
		// and the ringtone entry only when hasPhoneService allows it.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		final AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareOptionEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in a fixed order: external storage mounted, a playlist, a valid item, not a live
	 * stream, and telephony for ringtones; the first failing check shows its toast and returns,
	 * otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int trackIndex, int destinationType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(destinationType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(destinationType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		final boolean hasPhoneService = hasPhoneService();
		// Only ringtones need telephony; notification and alarm sounds are still set on devices
		// with PHONE_TYPE_NONE.
		if (!hasPhoneService && destinationType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", destinationType);
		startService(serviceIntent);
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as phone service present, so the ringtone path still
		// runs and any failure shows up later in SetRingtoneService.
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Let it fail later if the service isn't available
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// From API 23 (M) on, changing system sounds needs the user-granted write-settings
		// permission; older releases treat it as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// soundRequest: 1 = ringtone, 2 = notification, 3 = alarm; also used as the permission request code
	private void requestStoragePermissionAndSet(int soundRequest, int trackIndex) {
		// The request is stored before anything else so the permission result or dialog callbacks
		// can finish or clear it.
		pendingRingtoneType = soundRequest;
		pendingTrackIndex = trackIndex;

		String permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// Without storage permission it either shows a rationale dialog first, whose OK button
		// asks with the pending type as request code, or asks directly; either way
		// onRequestPermissionsResult completes the request later.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissionType) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460699.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request code is the sound request itself (1 to 3), which
			// onRequestPermissionsResult maps back to a RingtoneManager type.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundRequest);
			return;
		}

		// Permission already granted: request 1, 2 or 3 maps to ringtone, notification or alarm
		// and is set at once; any other value does nothing before the pending values are cleared.
		switch (soundRequest) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int soundRequest, int trackIndex) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult rechecks canWriteSettings and then continues into the
		// storage-permission step with the pending values.
		pendingRingtoneType = soundRequest;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI must name this application id for the settings screen to
						// show this app's switch.
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types; every
	 * caller in this class passes one of them.
	 */
	private String getSoundTypeName(int soundType) {
		final int soundTypeResId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(soundTypeResId);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

		// An item id of -1 cannot be a track index, so such items go to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		// Track info stores the item and opens progress dialog 3; onPrepareDialog for id 3 then
		// starts the fetch that later replaces it with dialog 2.
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		boolean logEvent = false;

		switch (groupId) {
			// System sounds first need write-settings permission, then storage permission; an item
			// clicked while its feature switch is off is still consumed without action.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareOptionEnabled) {
					Intent startActivityIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
							final String nowPlayingText = getNowPlayingText(audioItem);
							// Falls back to a "listening to" message with the app name when the
							// built text is empty.
							final String shareText = nowPlayingText.length() != 0 ? nowPlayingText :
									getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));

							final Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							startActivityIntent = shareIntent;
						} else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startActivityIntent != null) {
                        startActivity(startActivityIntent);
                    }
                }
                break;
            // Downloads the track and plays it afterwards: a PLAY intent carrying the track index,
            // playlist id, playlist-manager prefs name, title and a pending load intent is wrapped
            // in a PendingIntent handed to the cache service; live streams and non-downloadable
            // items are skipped.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent equality ignores extras, so with flags 0 a reused request
                        // code could hand back an earlier PendingIntent with stale extras;
                        // IdGenerator supplies a new code for both PendingIntents here.
                        int newCategory = IdGenerator.next();
                        final Playlist playlistClone = playlist;

                        final String trackTitle = audioItem.title;

                        final Intent playTrackIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if (playlistClone != null) {
                            playTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlistClone.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460699_PlaylistManager.getPrefsName());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                        }

                        final Intent loadPlaylistIntent = Audio460699_PlaylistManager.createLoadIntent(this, "Audio460699_playlist.json");
                        playTrackIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, newCategory, playTrackIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // travels as a DOWNLOAD intent started on the application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, by direct call when the cache service is bound
            // and by a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            // Pause and stop (groups 16 and 17) act only when the selected row is the current
            // track of the playlist the service is playing, so they cannot interrupt another
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the current track of the service's playlist it seeks to 0 and clears the
                // cached size; for any other track it only clears the size, and only with a bound
                // cache service; the list redraws after either.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getString(R.string.Audio460699_activity_title);
        }

        return true;
    }

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * startService; the result arrives as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.action.SAVE", null,
				this, Audio460699_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460699_playlist.json");
		Audio460699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460699_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of replacing it
			// with a new one.
			musicControlsStub.setInflatedId(View.NO_ID);

			View controlsView = musicControlsStub.inflate();
			if (controlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them; the other four are only wired to onClick.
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize the contents of the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved once; a value other than -1 is kept.
		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
            // The dialog is treated as being restored when it was showing or when an item was
            // still being fetched, which later makes the playlist load use a max age of 0 instead
            // of 24 hours.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// See if we're supposed to launch a track
		Intent startIntent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a recreation after rotation does
		// not replay the track.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle: an expandable playlist is loaded from its saved file,
		// asynchronously with the result arriving as a broadcast; otherwise the playlist is built
		// at once from the four resource arrays with the saved shuffle and repeat modes and
		// attached to the list.
		if (!Audio460699_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460699_track_types, R.array.Audio460699_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); it goes to the manager as the max
				// age of the saved playlist.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio460699/playlist_137";
				final Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio460699_track_files,
						R.array.Audio460699_track_titles,
						R.array.Audio460699_track_descriptions,
						R.array.Audio460699_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				setupPlaylistAdapter();
			}
		} else {
			// The manager is already busy, so no second request is started; the flags are
			// recomputed only on a fresh launch, and an expansion in progress shows the refresh
			// progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460699_track_types, R.array.Audio460699_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio460699_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad (if we have any)
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent extras) {
		// Request code 50 belongs to requestWriteSettingsPermission; if the user granted access
		// the pending request continues into the storage-permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, extras);
	}

	@Override
	public void onDestroy() {
		// The track-info task is cancelled and the item dropped so a late result does not open
		// dialogs on a finished activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and current track are written on every pause, so restoreListScroll
		// has a position to return to.
		saveListState();

		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh on return: an EXPANDED status re-expands and a SAVED
		// one reloads with the 24-hour limit; any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio460699_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, falling back to 0 when none is; the player
			// state and current index are written too when there is a playlist, and commit writes
			// synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The adapter is created once with this activity as context-menu and click listener, later
	 * calls only swap the playlist; scroll is then restored and auto-play resolved under the same
	 * rule as onServiceConnected, or left pending for it when no service is bound yet.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460699));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean matchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
					// First time being run with playlist. Play specified track.
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					// Nothing pending, so the method returns early with no playback started.
					return;
				}
				boolean matchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		IntentFilter filter;

		// Both services are bound under one guard, so the cache binding follows the audio
		// binding's flags; BIND_AUTO_CREATE creates a service when it is not running.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			final Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			// Register listener
			filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register listener
			filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register listener
			filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the controls first show the idle state until
		// onServiceConnected refreshes them.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
        super.onStop();

		// The playlist is saved on every stop unless the manager is already saving it.
		if (playlistExpandable && !Audio460699_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbinding only when a binding was made or requested; both flags are cleared so the next
		// onStart binds again.
		if (serviceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		// The cached views are dropped so the next update looks them up again in the current
		// layout.
		trackTitleView = null;
		seekBar = null;

        stopRefreshing();
    }

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins whenever the preferences file is available, since a missing
		// key yields OFF rather than null; the playlist and then the service are consulted only
		// when the preferences object is null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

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
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		final SharedPreferences prefs = getAudioPreferences();
		// valueOf throws IllegalArgumentException when the stored text is not an exact RepeatMode
		// constant name.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		final SharedPreferences prefs = getAudioPreferences();
		// Same pattern as loadSavedRepeatMode, with SEQUENTIAL as default and the "PLAYLIST_MODE"
		// key that setShuffleMode writes.
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		// Re-finds the seek bar when onStop dropped it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isCacheFileAvailable(String fileName) {
		// A null or empty file name counts as unavailable without touching the file system;
		// otherwise the file at the service's path for that name must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the playing track selected when it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist the new list is simply handed over; if the service's list
		// differs from the new one and is not the same playlist, the method returns without
		// touching the service; otherwise the service's current track is carried into the new list
		// before it is handed over with the service's player state.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the playing item;
					// otherwise the playing item is searched by ID and then by URI, e.g. a service
					// index of -1 with the playing item found at position 6 selects track 6, and a
					// failed search leaves the new list's index alone.
					int newItemIndex = currentPlaylist.getCurrentIndex();
					if (newItemIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newItemIndex), audioService.getCurrentItem())) {
						AudioItem lastPlayingItem = audioService.getCurrentItem();
						if (lastPlayingItem != null) {
							newItemIndex = newPlaylist.indexOf(lastPlayingItem);
							if (newItemIndex == -1) {
								// It wasn't found by ID, so fall back to URI
								newItemIndex = newPlaylist.indexOfUri(lastPlayingItem.uri);
							}
						} else {
							newItemIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newItemIndex)) {
						newPlaylist.setCurrentIndex(newItemIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Runs off the main thread and reads the activity's fields directly, so it needs the playlist
	 * and bound services to be in place when started from the cache connection; it returns whether
	 * any cache entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio460699 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // activeItem is used only together with playingCurrentPlaylist below, so the
                    // placeholder returned by AudioItem.empty() never marks a track active when
                    // the service plays another playlist.
                    final AudioItem activeAudioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistLength = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemAudioUri = audioItem.uri;
                            final boolean activeItem = audioItem.isSameAs(activeAudioItem);

                            // Reconciles the downloaded flag with the disk: flagged entries lose
                            // the flag when caching is off or the file is gone, and unflagged
                            // entries in state DOWNLOADED gain it when the file is present or drop
                            // back to NONE otherwise.
                            if (activity.audioCacheService.hasCacheItem(itemAudioUri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(itemAudioUri);
                                if (item.downloaded) {
                                    if (!(cacheEnabled && activity.isCacheFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(itemAudioUri, false);
                                        dirty = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemAudioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemAudioUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                final CacheItem.CacheState status = item.state;

                                // With auto-download on, QUEUED downloadable non-live tracks are
                                // queued again; PLAYING or STREAMING marks on any track that is
                                // not the service's active one become STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !activeItem)) {
                                    activity.audioCacheService.setItemStatus(itemAudioUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The active track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and in any other state
                            // the track is skipped and left as it is.
                            if (playingCurrentPlaylist && activeItem) {
                                final CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemAudioUri, newStatus);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-flag reconciliation runs, since
                    // no track can be known to be active.
                    final int playlistLength = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemAudioUri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(itemAudioUri)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(itemAudioUri);
                                if (item.downloaded) {
                                    if (cacheEnabled && activity.isCacheFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(itemAudioUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(itemAudioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemAudioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;

            // A cancelled task does not redraw even if it already changed entries.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent extras) {
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent extras) {
			String action = extras.getAction();

			if ("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean matches = true;
				// Computed before the playlist is replaced: true when a service exists and holds
				// no playlist or the same playlist as the old one, so matches can only be true
				// with a non-null audioService.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					matches = false;
				}
				// The modes are read before the swap so the saved choices, or the old playlist's
				// values, carry over onto the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio460699_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();

					// The loaded list is saved back through the manager right after it is adopted.
					savePlaylist();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED but without saving, since expandPlaylist
				// already asked the manager to save after expanding; the refresh progress stops
				// even when the manager has no playlist.
				boolean matches = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					matches = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio460699_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();
			} else if (!"com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws on a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING ends the refresh progress.
				String stateString = extras.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

				if (stateString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(stateString);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent extras) {
			String action = extras.getAction();

			// All service broadcasts are ignored unless the service is playing this screen's
			// playlist, so another playlist's progress never shows here.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = extras.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				extras.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows the new track's text and the pause button, stops any
					// blinking and zeroes the position; Stopped resets the controls; Playing
					// refreshes everything including the progress polling; Paused shows the play
					// button and starts blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service blanks the title unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Update track list indicators
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = extras.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = extras.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track message; while the service is stopped and a real
				// title is shown, the new text is replaced by an empty string.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					newText = "";
				}
				setTrackTitle(newText);
			} else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title and is kept in statusText like any
				// other title.
				String error = extras.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent extras) {
			String action = extras.getAction();

			if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button id; back or an
		// outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStoragePermissionAndSet and use the stored track index; a
		// denial or an empty result, as when the request is interrupted, does nothing, and the
		// pending values are cleared for every request code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is forced into the action bar with its own icon;
		// otherwise it is removed from the menu.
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

		// The refresh item is kept only for refreshable playlists, and a progress request that
		// came before the menu existed is replayed now.
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat changes count as handled only when a playlist exists; without one the item
            // goes to the base class.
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
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;

                String extraText = "";

                // A prepared service supplies the text: its now-playing text in the "listening to"
                // message, followed by the URI for remote items; otherwise the playlist's current
                // item is used, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                handled = true;

                // The scroll position is saved before expanding so setupPlaylistAdapter can
                // restore it once the expanded list arrives.
                saveListState();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio460699_activity_title);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

	private String getNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" with only the parts present, e.g. title Song,
		// artist A, no album and year 2001 give "Song (A, 2001)"; remote items get a space and
		// their URI appended, an item without a title uses its URI alone, and the result always
		// passes through the listening_to string.
		String text = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					// <title> (<artist>[, <album>[, <year>]])
					String titleArtistAlbumYear = title + " (";
					if (hasArtist) {
						titleArtistAlbumYear += artist;
						if (hasAlbum) {
							titleArtistAlbumYear += ", " + album;
							if (hasYear) {
								titleArtistAlbumYear += ", " + year;
							}
						} else if (hasYear) {
							titleArtistAlbumYear += ", " + year;
						}
					} else if (hasAlbum) {
						titleArtistAlbumYear += album;
						if (hasYear) {
							titleArtistAlbumYear += ", " + year;
						}
					} else if (hasYear) {
						titleArtistAlbumYear += year;
					}
					titleArtistAlbumYear += ")";
					title = titleArtistAlbumYear;
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title += audioItem.uri;
				}

				text = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			final SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				final int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			final SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				final MenuItem repeatItem = repeatModeMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void playTrack(int trackIndex) {
		// The index is set before the service is told, so both the list highlight and the service
		// see the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter by the same index, and playback is asked for only when
		// both that item and a service exist.
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

			// An unbound service is bound again with the play intent; a bound one gets an
			// immediate refresh of the controls.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

    private boolean needUpdateTrackInfo(String newHtml) {
        // True for any non-null value different from lastBadHtml, which makes live-stream info
        // fetch over the network.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

	private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		String shoutcast;

		// metadata is compared by reference against the shared empty instance; real metadata adds
		// the song title as a separate paragraph under the item title and builds a listing of
		// online status, current and unique listeners, peak, maximum and bitrate, one per line.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineEnding = System.getProperty("line.separator");

			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + lineEnding + lineEnding + metadata.getSongTitle()
					: audioItem.title;

			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + lineEnding
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnding
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;

		// Artist, album and year are always blanked, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		// Called from a task callback: the task and item are dropped at once, and the dialog swap
		// is posted to the handler so it runs on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, with the
					// scroll reset to the top.
					removeDialog(3);

					fillTrackInfo(audioItem, metadata);

					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    needUpdateTrackInfo(audioItem.uri);
                }
            });
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        // SEQUENTIAL uses the plain icon with the accent tint; SHUFFLE keeps the current icon and
        // switches to the primary tint.
        switch (mode) {
            case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity's list is reshuffled when shuffle is turned on; the service's list is
		// reshuffled only when there is no activity list or hasSameOrder reports a different order
		// from it.
		Playlist uiPlaylist = playlist;
		if (uiPlaylist != null) {
			uiPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				uiPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (uiPlaylist != null ? !servicePlaylist.hasSameOrder(uiPlaylist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Written under the "PLAYLIST_MODE" key that loadSavedShuffleMode reads, so the
				// choice wins over playlist values on the next read.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			final int modeColor;

			// OFF uses the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in
			// the primary color and ALL_TRACKS the plain icon in the primary color; the final
			// color filter below applies the chosen color.
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeColor = accentColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeColor = primaryColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					modeColor = primaryColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatImage.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service and to the activity's playlist separately, since the two
		// may hold different playlist objects.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Written under "REPEAT_MODE", the key loadSavedRepeatMode reads first.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * An unfilled playlist carrying the name, modes and owner class is placed in the manager's
	 * static slot, then the EXPAND intent names the four resource arrays and asks for saving
	 * afterwards; the PLAYLIST_EXPANDED broadcast delivers the result and ends the refresh
	 * progress started here.
	 */
	private void expandPlaylist() {
		final Intent expandPlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460699_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460699/playlist_137";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio460699_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460699_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460699_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460699_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460699_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460699_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

        startRefreshing();
	}

	private void loadPlaylist(long maxAgeLimit) {
		// The manager loads the saved file with the given max age and answers with
		// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		final Intent loadPlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460699.PlaylistManager.action.LOAD", null,
				this, Audio460699_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460699_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeLimit);
		startService(loadPlaylistIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Dialog 2 shows the track info; OK or cancel clears showingTrackInfo so the
				// dialog is not restored after recreation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				// Dialog 3 is an indeterminate progress shown while the info is fetched;
				// cancelling it stops the running task and removes the dialog.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections shows its heading, divider and text only when its
                // value is non-empty, and is otherwise hidden; an empty title falls back to the
                // track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    String newTitle = trackInfoTitle;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(newTitle != null && newTitle.length() > 0 ? newTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    newTitle = trackInfoArtist;
                    if (newTitle != null && newTitle.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(newTitle);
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
                    newTitle = trackInfoAlbum;
                    if (newTitle != null && newTitle.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(newTitle);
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
                    newTitle = trackInfoYear;
                    if (newTitle != null && newTitle.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(newTitle);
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
                    newTitle = trackInfoShoutcast;
                    if (newTitle != null && newTitle.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(newTitle);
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
                    newTitle = trackInfoDescription;
                    if (newTitle != null && newTitle.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(newTitle);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after layout, when the restored
                                // offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
            case 3:
                // Picks the fetch for the stored item: live streams use StreamInfoTask unless
                // their URI equals lastBadHtml, assets use AssetInfoTask with a file descriptor,
                // and other items use RemoteInfoTask; every listener ends in showTrackInfo.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (needUpdateTrackInfo(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            final StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(final TrackMetadata trackMetadata) {
                                    showTrackInfo(audioItem, trackMetadata);
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final TrackInfoTask.Listener response = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackMetadata trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }
                        };
                        if (audioItem.isAsset()) {
                            final AssetInfoTask localTask = new AssetInfoTask(response);
                            trackInfoTask = localTask;
                            try {
                                String uri = audioItem.uri;
                                // The asset path is prefixed with the playlist folder, e.g. folder
                                // "Audio460699/playlist_137" and URI "a.mp3" give
                                // "Audio460699/playlist_137/a.mp3"; an empty folder leaves the URI
                                // unchanged.
                                String path = playlist != null ? playlist.folder : "Audio460699/playlist_137";
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }

                                localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            fillTrackInfo(audioItem, null);

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(response);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // No stored item, as after recreation without one, gives an error toast
                    // instead of a fetch.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio460699.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    private void stopBlinking() {
        // The label is forced visible because the timer may stop during an invisible phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	private void updatePlayPauseButtons(boolean haveControl) {
		// Playing means both that the caller saw control and that the service is on this playlist;
		// with both views present exactly one of play or pause is visible.
		final boolean isPlaying = haveControl && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String audioText) {
		// statusText keeps the last title shown, which onSaveInstanceState stores and the
		// broadcast handlers compare against the no-track text.
		statusText = audioText;

		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
            trackTitleView.setText(audioText);
        }
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
		if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
		if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
	}

	// color == -1 means: take the foreground color from the toolbar theme
	private void applyThemeColors(int color) {
		// With -1 and a toolbar theme the primary color becomes that theme's text color; with -1
		// and no toolbar theme the previous primary color stays.
		if (color == -1) {
			final int themeAttrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeAttrResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		// The accent equals the primary color unless a toolbar theme supplies a secondary color
		// derived from it.
		accentColor = primaryColor;

		final int themeAttrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeAttrResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttrResId), primaryColor);
		}

		// Playback buttons, title and times take the primary color; the shuffle and repeat
		// indicators take the accent.
		final ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(primaryColor);
		}
		final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		final ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorShuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleImageView != null) {
			indicatorShuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorRepeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeatImageView != null) {
			indicatorRepeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(primaryColor);
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop drops the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service on this playlist the bar is enabled, sized to the track duration
			// and set to the current position, and the progress polling restarts while playing;
			// otherwise every control is reset to the idle state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown or it is the no-track
					// placeholder, so error or stream text from broadcasts is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// progress set by code leaves the service alone.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// Redraws the list so no row keeps a playing marker after playback left this
				// playlist.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item being fetched is saved so onCreate can tell the dialog was in progress; the
		// other keys must match those read in onCreate.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog shows; otherwise the
		// last stored value is not rewritten.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

}
