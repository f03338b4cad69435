/*
 * Runs a screen that lists one playlist of audio tracks, controls a bound playback service and
 * offers per-track actions such as setting a ringtone, sharing, showing track info and managing
 * cached downloads. onStart binds the playback and cache services and registers local broadcast
 * receivers. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it; the manager's broadcasts then replace the
 * playlist field, hand it to the playback service and redraw the list. Playback broadcasts and a
 * one-second progress loop keep the seek bar, times, title and play/pause buttons in step, and a
 * blink timer flashes the current time while paused. onStop saves the playlist, unbinds both
 * services and unregisters the receivers, so it must stay paired with onStart.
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

public class Audio460775
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {;
	static private boolean initialized = true;
	/**
	 * Shared by every instance of this screen; its isAllowed answer for the key "none" decides
	 * shouldShowAds.
	 */
	static private MivorioActivity.AdGate accessHelper = new MivorioActivity.AdGate();

	/**
	 * Theme id, -1 until onCreate reads it from AppTheme; the share actions pass it to
	 * AppTheme.getAppName for their fallback text.
	 */
	int colorTheme = -1;
	private int backgroundColor;

	/**
	 * Sound request code (RC_SET_RINGTONE, RC_SET_ALERT or RC_SET_ALARM) waiting on a permission
	 * dialog, a permission request or the write-settings screen; -1 when nothing is pending. It is
	 * set and cleared together with pendingTrackIndex, on cancel, denial or completion.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row the pending sound request applies to, -1 when none; onActivityResult resumes
	 * only when both pending fields are set.
	 */
	private int pendingTrackIndex = -1;

	private static final String PRIVATE_PLAYLIST_FILENAME = "Audio460775_playlist.json";

	/**
	 * When true, track 0 starts once both the playlist and the service connection exist, unless an
	 * autoPlayTrack index takes precedence; each attempt clears it.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private String statusText;
	/**
	 * Colour for play, pause, prev, next, the title and both times; replaced by applyThemeColors.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Colour for the shuffle and repeat indicators in their off state; equals accentColor unless
	 * the toolbar theme yields its own secondary colour.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * These four flags decide both whether onCreateItemContextMenu adds the matching entry and
	 * whether onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;

	/**
	 * Visibility the next blink tick applies to the current-time view; flips on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it, such
	 * as dialog removal and showing track info, run on that thread even when a task callback posts
	 * them.
	 */
	private final Handler handler = new Handler();

	private final static String SHARED_PREFERENCES_KEY =
			"com.mivorio.dev717264.app887919.AudioActivity";


	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Track-info dialog state: showingTrackInfo is true while dialog 2 is open and the trackInfo
	 * strings are what onPrepareDialog writes into it. All of them pass through
	 * onSaveInstanceState and back through onCreate so a recreated activity can redraw the dialog,
	 * including its scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Root of the inflated track-info layout from onCreateDialog; onSaveInstanceState reads the
	 * scroll view's offset from it.
	 */
	private View trackInfoView;
	/**
	 * Fetch in progress for dialog 3; cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info dialog 3 is to fetch; set before showDialog(3) so onPrepareDialog knows what
	 * to fetch.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Stream URL for which isNewHtml answers false, so no stream-info fetch is started for it;
	 * saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding by the playlist
	 * manager; loading through the manager, saving on stop, the refresh action and onRestart's
	 * reload all depend on it.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it. Survives recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh menu item while the menu has one, else null; the spinner methods test it.
	 */
	private MenuItem refreshItem;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, read only on first creation;
	 * played once the service and playlist are both available, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When false the share item is removed from the options menu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Playlist the list shows; replaced by the service's own object when both describe the same
	 * playlist, so the two share one current index and state.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service connection is lost.
	 */
	private PlaylistLoader pendingState;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * bindRequested marks that bindService was called and serviceBound that the connection
	 * arrived; onStart binds only when both are false and onStop unbinds when either is true.
	 */
	private boolean bindRequested;
	private boolean serviceBound;
	private AudioService audioService;
	/**
	 * Callbacks for the playback service binding; on connect they sync the playlist with the
	 * service and run any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference whose get() may yield null, which is why the later
			// steps test audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateControls();

			// Restarts the time blink when the service is already paused on this playlist, so a
			// screen opened on a paused track shows it straight away.
			if (audioService != null  &&  isPlayingThisPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Share the playlist with the service, or adopt the service's copy when it matches
			if (playlist != null  &&  audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks takes this playlist without playing it. If the service
				// already holds the same playlist, the activity adopts the service's object and
				// points the adapter at it, so index and state are shared rather than kept twice.
				if (serviceList == null  ||  serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// A requested track starts only if the service is stopped, or paused on another
				// playlist; a track on this playlist is left alone. Example: service paused on
				// this playlist with autoPlayTrack 2 gives no playback, and the request is still
				// cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			// Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
			// the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Callbacks for the cache service binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// On connect the service is first switched to the shared cache file and then told to
			// merge and delete this screen's own cache file, in that order.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460775_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingState = null;
		}
	};

	/**
	 * Cache reconciliation task; cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Ticks toggle the current-time view between visible and invisible, which flashes the time
	 * while paused; resetTitleBlink stops it and leaves the view visible. Ticks do nothing before
	 * the view has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460775_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Ads depend only on accessHelper's answer for the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return accessHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Besides the base reload, refills the banner inside contentAdLayout.
	 */
	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Yields "audio_event" from the lower-cased activity type.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A background of -1 leaves the controls bar unchanged; the foreground goes to
	 * applyThemeColors, where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int toolbarBackgroundColor, int toolbarForegroundColor) {
		if (toolbarBackgroundColor != -1) {
			backgroundColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(backgroundColor);
		}

		applyThemeColors(toolbarForegroundColor);
	}

	/**
	 * Accent comes from the argument, or for -1 from the toolbar theme's text colour; if that
	 * theme attribute is missing the accent keeps its previous value. The secondary colour starts
	 * as the accent and is replaced by the theme's secondary colour when the attribute resolves.
	 * Each control found is tinted and missing views are skipped.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		secondaryColor = accentColor;
		int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);


		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(accentColor);

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null)
			timeTextView.setTextColor(accentColor);

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	/**
	 * The type values are those of RingtoneManager. Any other value throws, even while a toast
	 * message is being built for it.
	 */
	private String soundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
	 * not a live stream, and that a ringtone is set only on a device with telephony; the first
	 * failure shows a long toast and returns. On success the work goes to SetRingtoneService with
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setSoundFromItem(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(position))
			item = playlist.getItem(position);

		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only ringtones need telephony; notification and alarm sounds pass this check on any
		// device.
		if (hasTelephony() == false  &&  type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by which; dismissing with back goes
	 * to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request before showing the dialog so onActivityResult can resume it when
	 * the system settings screen returns. Declining or cancelling clears both pending fields.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write-settings page for this app's package; the answer comes back
					// to onActivityResult under RC_GRANT_WRITE_SETTINGS.
					intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
					startActivityForResult(intent, RC_GRANT_WRITE_SETTINGS);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer releases
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
						: true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
	 * tablet, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null  ||  manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Storage step that follows the write-settings check. If storage write permission is granted,
	 * the request code maps to a RingtoneManager type, the sound is set at once and the pending
	 * fields are cleared. If not, a rationale dialog runs first when the platform asks for one, or
	 * the system request is made directly, and onRequestPermissionsResult finishes the job using
	 * pendingTrackIndex.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Reuses the stored sound code as the request code so the result can
							// be routed back to the right sound type.
							ActivityCompat.requestPermissions(Audio460775.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
						} else {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The sound code doubles as the permission request code so onRequestPermissionsResult
			// can tell ringtone, notification and alarm apart.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode) {
			case RC_SET_RINGTONE:
				setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_SET_ALERT:
				setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_SET_ALARM:
				setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			// An unknown code sets nothing but the pending fields are still cleared.
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * An empty grantResults array, which the platform gives when the request is interrupted, is
	 * treated as a denial. Pending fields are cleared for every code, including those passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RC_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case RC_SET_ALERT: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case RC_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The settings screen's result code is ignored and the permission is checked again directly.
	 * If granted and a request is pending, the flow continues into the storage step; otherwise the
	 * pending request is dropped. Every result still goes on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_GRANT_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Finds the seek bar again on each call. Without a service, or when the service plays another
	 * playlist, the controls reset to 0:00 with the no-track title. Otherwise the seek bar takes
	 * its range from the duration, shows position and total, starts the one-second progress loop
	 * while playing and gets a listener that seeks on user drags.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService == null  ||  isPlayingThisPlaylist() == false) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The service's text replaces the title only when none is shown yet or it is the
			// no-track text, so a title set by a broadcast or error message survives.
			if (titleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());

			// -1 from the service means no position; 0:00 is shown then.
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTime(duration != -1
					? TimeFormatter.format(duration)
					: "0:00");

			// Starts progressUpdater, which keeps reposting itself while the service plays.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, since progress set by code also fires this listener. The
				// time label follows the drag even when the service is on another playlist, but
				// only this playlist is seeked.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Leaves exactly one of play and pause visible.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Pause shows only when the service is playing and its playlist is this one, so playback of
	 * any other playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying  &&  isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs every 1000 ms while the service plays; the loop ends when playback stops, when onStop
	 * nulls seekBar or when onDestroy nulls audioService.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The time and title setters look their view up once and reuse it; onStop and playTrack null
	 * some of these fields to force a fresh lookup.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView .setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Also records the text in statusText, which survives recreation and is compared with the
	 * no-track text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Stops the blink and makes the time visible, so it is never left hidden mid-blink. Does
	 * nothing before the time view is known.
	 */
	private void resetTitleBlink() {
		if (blinkTimer != null  &&  currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeros the seek bar and the time label; used when the service reports a stop.
	 */
	private void resetPosition() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}


	/**
	 * Builds share text: the title plus a bracketed list of whichever of artist, album and year
	 * are non-empty, then the URI after a space for remote items; without a title it falls back to
	 * the URI alone. Example: title Song, no artist, album A, year 1999 gives "Song (A, 1999)".
	 * The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String what = "";
		if (item != null) {
			String name = item.title;
			if (name != null  &&  name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null  &&  artist.length() > 0;
				boolean hasAlbum = album != null  &&  album.length() > 0;
				boolean hasYear = year != null  &&  year.length() > 0;
				if (hasArtist  ||  hasAlbum  || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum)
							name += ", " + album;
						if (hasYear)
							name += ", " + year;
					} else {
						if (hasAlbum) {
							name += album;
							if (hasYear)
								name += ", " + year;
						} else {
							if (hasYear)
								name += year;
						}
					}
					name += ")";
				}

				if (item.isRemote()) {
					what = (name.length() > 0 ? name + " " : name) + item.uri;
				} else {
					what = name;
				}
			} else {
				name = item.uri;
				if (name != null  &&  name.length() > 0) {
					what = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, what);
	}

	/**
	 * Sets up views and restores saved state, then picks the playlist source: if the manager
	 * service is already working only its state is mirrored, an expandable playlist is loaded from
	 * the private file through the manager, and otherwise the playlist is built directly from the
	 * track resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460775_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of assigning the stub's id to
			// it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (colorTheme == -1) {
			colorTheme = AppTheme.getThemeId(this);
		}

		// True when a track-info dialog was open, or a fetch for one was under way, when the state
		// was saved.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				gettingTrackInfo = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Intent extras are read only on first creation; after recreation the saved state governs.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;

		// With the manager already loading or expanding, no new request is sent and the playlist
		// receiver handles its outcome. A fresh creation still computes expandability, which the
		// bundle supplies otherwise, and the spinner shows while it expands.
		if (Audio460775_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is already working on the playlist
			if (savedInstanceState == null)  {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460775_track_types,
						R.array.Audio460775_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio460775_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}

		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460775_track_types,
					R.array.Audio460775_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A load normally accepts a playlist file up to 24 hours old (86,400,000 ms); with
				// a track-info dialog pending, 0 is passed instead.
				boolean updatePlaylist = ! showingTrackInfo  &&  ! gettingTrackInfo;
				long maxAge = updatePlaylist
						? (24 * 60 * 60 * 1000)
								: 0;
						loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built at once from the four resource arrays, taking
				// the stored shuffle and repeat modes, and shown without involving the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio460775/playlist_198";
				Playlist.PlaylistExpander expander = builder.addTracks(this,
						R.array.Audio460775_track_files,
						R.array.Audio460775_track_titles,
						R.array.Audio460775_track_descriptions,
						R.array.Audio460775_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes the colours come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Applies the mode to the local playlist, then the service's playlist, then the icon, stores
	 * the mode name under PLAYLIST_MODE and shows the message. The service copy is reshuffled only
	 * when its order differs from the local one, so once the local list is shuffled a service copy
	 * already in the same order is not shuffled again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&&  (playlist == null  ||  !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null  &&  message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the icon and stores the name
	 * under REPEAT_MODE with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null  &&  message.length() > 0)
			showToast(message);
	}

	/**
	 * Sequential uses the plain shuffle icon in the secondary colour; shuffle keeps the current
	 * drawable in the accent colour; any other value falls back to the sequential look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
	 * accent colour and ALL_TRACKS the repeat icon in the accent colour; the colour filter set
	 * last is the one that stays.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}



	/**
	 * Main guard for playback UI: broadcasts, seeking, prev and next routing and the pause button
	 * all depend on the service holding a playlist that isSamePlaylist matches.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Codes 1 to 3 serve both as sound types and as permission request codes; 50 marks the return
	 * from the write-settings screen.
	 */
	private static final int RC_SET_RINGTONE = 1;
	private static final int RC_SET_ALERT = 2;
	private static final int RC_SET_ALARM = 3;
	private static final int RC_GRANT_WRITE_SETTINGS = 50;

	/**
	 * Group ids encode the action and the item id carries the row position, which
	 * onContextItemSelected reads back. The info entry (group 6) is added only for a real item,
	 * the ringtone entry also needs telephony, and invalid rows get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null  && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled  &&  hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareContextEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * The refresh item stays only when needRefreshAction is set; a spinner requested before the
	 * menu existed starts now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshIndicator();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}


	/**
	 * Checks the submenu entries matching the current modes; any shuffle mode other than
	 * SEQUENTIAL checks the on entry and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleModes = shuffleMenu.getSubMenu();
			if (shuffleModes != null) {
				int shuffleItem;
				shuffleItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
						MenuItem checked = shuffleModes.findItem(shuffleItem);
						if (checked != null)
							checked.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatModes = repeatMenu.getSubMenu();
			if (repeatModes != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItem = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checked = repeatModes.findItem(repeatItem);
				if (checked != null)
					checked.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items change the mode but still report unhandled, so super sees them too. Repeat
	 * items act only with a playlist. Refresh stores the scroll row first so refreshPlaylistView
	 * can scroll back to it when the expanded playlist arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				wasHandled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				wasHandled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					wasHandled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					wasHandled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					wasHandled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				eventName();
				getString(R.string.Audio460775_activity_title);
				break;

			// Share text prefers the service's now-playing text, unless it is the no-track text,
			// plus the URI of a remote current item; without a prepared service it describes the
			// local playlist's current item; if still empty it names the app.
			case R.id.share: {
				String what = "";
				if (audioService != null  &&  audioService.isPrepared()) {
					String name = audioService.getNowPlayingText();
					if (name != null  &&  name.length() > 0
					&&  ! name.equals(getString(R.string.no_track))) {
						what = getString(R.string.listening_to, name);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null  &&  currentItem.isRemote()) {
						if (what.length() > 0)
							what += " ";
						what += currentItem.uri;
					}
				} else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
					what = describeTrack(playlist.getCurrentItem());
				}

				if (what.length() == 0)
					what = getString(R.string.listening_to,
							AppTheme.getAppName(this,colorTheme));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, what);
				startActivity(intent);
				break;
			}

			default:
				wasHandled = false;
				break;
		}

		// Handled items return true; everything else goes to super.
		return wasHandled
				? wasHandled
				: super.onOptionsItemSelected(item);
	}

	/**
	 * Publishes a playlist built from name, source, modes and owner, with no tracks added here, as
	 * the manager's current playlist, then starts the manager with the four track array ids and
	 * the private file name and asks it to save after expanding. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the receiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460775_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460775/playlist_198";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio460775_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460775_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460775_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460775_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460775_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PRIVATE_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * With no refresh item yet, the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null  &&  message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Also clears any remembered spinner request.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row and runs any pending autoplay under the same rule as the service connection.
	 */
	private void refreshPlaylistView() {
		if (trackList == null)
			return;

		PlaylistAdapter adapter = null;

		if (trackList.getAdapter() == null) {
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio460775);
			trackList.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null  &&  audioService != null) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (autoPlayTrack >= 0) {
				// && binds tighter than ||: play when stopped, or when paused on another playlist.
				// Example: paused on this playlist gives no playback, yet autoPlayTrack is still
				// reset.
				if (audioService.isStopped()
				||  audioService.isPaused()  &&  ! isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayOnLoad) {
				if (audioService.isStopped()
				||  audioService.isPaused()  &&  ! isSamePlaylist)
					playTrack(0);
			}
			autoPlayOnLoad = false;
		}
	}

	/**
	 * Asks the manager to load the private playlist file, passing interval as the maximum age in
	 * milliseconds; the playlist receiver handles the manager's load broadcasts.
	 */
	private void loadPlaylist(long interval) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.action.LOAD", null, this, Audio460775_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PRIVATE_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
		startService(intent);
	}

	/**
	 * Stores the scroll row, player state and current index so the next refreshPlaylistView can
	 * scroll back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, which is set
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.action.SAVE", null, this, Audio460775_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PRIVATE_PLAYLIST_FILENAME);
		Audio460775_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable playlist, a return from the background refreshes ads and reads the
	 * manager's stored status: EXPANDED triggers a fresh expansion and SAVED a reload accepting
	 * files up to 24 hours old; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460775_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Cancels any track-info fetch and stops the blink; audioService is dropped so later callbacks
	 * that test it do nothing.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}


	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache reconciliation, unbinds both services, unregisters and nulls the
	 * receivers so onStart registers them again, and nulls titleView and seekBar, which also ends
	 * the progress loop.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if ( ! Audio460775_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections were bound together in onStart, so one flag check covers unbinding
		// both.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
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

		stopRefreshIndicator();
	}


	/**
	 * Records that the instance is being retained across a configuration change; onPause resets
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The track-info scroll offset is read from the live
	 * dialog only while it is shown; otherwise none is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo  &&  trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the playback and cache services once, the flags preventing repeat binds while a
	 * connection is pending, registers local receivers for playback, ringtone and playlist-manager
	 * broadcasts, then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		final String intentPrefix = "com.mivorio.dev717264.app887919.audio.";

		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false  &&  bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent(intentPrefix + "action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateControls();
	}

	/**
	 * Play hands this playlist to the service and asks it to play the current index, or 0 with no
	 * playlist. Prev and next go to the service when it plays this playlist; otherwise they only
	 * move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getString(R.string.Audio460775_activity_title);
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else  {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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
	 * The stored preference comes first; loadShuffleMode returns null only without a preferences
	 * object, and then the playlist, the service and SEQUENTIAL are tried in that order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same order as getShuffleMode, ending in OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
	}

	/**
	 * A missing key reads as SEQUENTIAL; a stored string that names no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String modeString =
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
	}


	/**
	 * A missing key reads as OFF; valueOf throws for a stored name that matches no constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String modeString =
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}

	/**
	 * Uses the activity's own preferences from getPreferences, a different file from getPrefs'
	 * mode file; with nothing stored it scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null)
			return;

		int listIndex;

		listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, for
		// example with an empty list, and 0 is stored then.
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				// Player state and current index are stored alongside the row only when a playlist
				// exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the audio service, carrying over
	 * the service's current track when the service was playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null  &&  newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// Callers assign newPlaylist to the playlist field first, so this compares the
				// service's playlist with the new one. When they do not match but isSamePlaylist
				// holds, the service's position is carried over; a different playlist returns
				// without handing anything over.
				if ( ! currentPlaylist.matches(playlist)) {
					if ( ! currentPlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service playlist's own index is kept if its item is the service's
					// current item; otherwise that item is searched in the new playlist, first as
					// an item and then by URI. Example: cursor -1 and the current URI found at row
					// 5 of the new list makes row 5 current.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1
							||  !AudioItem.areSame(
									currentPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}

					// An index not valid in the new playlist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state whenever the service held a
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Playback broadcasts are ignored unless the service is playing this playlist. State changes
	 * drive the buttons, title, seek bar and blink; position changes move the seek bar;
	 * now-playing text and errors replace the title.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false)
				return;

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String intentStateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intentStateName);

				switch (playbackState) {
					// Preparing already shows pause and zeroes the position before playback
					// begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// A stop blanks the title unless it already shows the no-track text.
					case Stopped:
						resetPosition();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null  &&  ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text; non-empty text arriving while stopped
				// blanks the title instead, unless the no-track text is showing.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else if (audioService != null
				&&  audioService.getState() == AudioService.PlaybackState.Stopped
				&&  statusText != null
				&&  ! statusText.equals(getString(R.string.no_track))) {
					newTitle = "";
				}

				setTrackTitle(newTitle);

			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (err != null)
					setTrackTitle(err);
			}
		}

	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager's results. Loaded and expanded playlists replace the playlist field
	 * keeping the stored modes, go to the service through syncServicePlaylist and redraw the list;
	 * a failed load starts an expansion, and an expansion error only stops the spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes, so it tells whether the service held
				// nothing or the previous playlist.
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before replacement so the stored choice overrides whatever the
				// loaded file carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio460775_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist, with modes and service state applied, is written back
					// through the manager.
					savePlaylist();

					// When the service held nothing or the old playlist, it is pointed at the new
					// object even if syncServicePlaylist returned early.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if (audioService != null  &&  isPlayingThisPlaylist()  &&  audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}

			} else if ("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist to load, so it is built by expansion instead.
				expandPlaylist();

			} else if ("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio460775_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops whether or not a playlist was delivered.
				stopRefreshIndicator();

			} else if ("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev717264.app887919.Audio460775.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass reconciling the cache service's record for each playlist row with files on
	 * disk and with what the service is playing; activity must be set before execute, since every
	 * step reads through it. A true result makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask
			extends
				AsyncTask<Object, Object, Object> {
	Audio460775 activity;

	@Override
	protected final Object doInBackground(Object... params) {
		boolean isDirty = false;
		// Does nothing without both a playlist and a bound cache service.
		if (activity.playlist != null  &&  activity.cacheService != null) {
			boolean keepCached = CacheSettings.isCacheEnabled();
			boolean autoLoad = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Only when the service plays this playlist is its current item used; otherwise an
				// empty item is compared.
				AudioItem currentItem =
						isSamePlaylist
						? activity.audioService.getCurrentItem()
								: AudioItem.empty();

						int size = activity.playlist.size();

						// isCancelled is checked per row, so the cancel in onStop ends the loop
						// early.
						for (int i = 0;  i < size  &&  isCancelled() == false;  i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item == null)
								continue;

							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									// With caching disabled every file counts as missing. Example:
									// keepCached false and a record marked downloaded clears the
									// flag and makes the pass dirty.
									boolean fileExists =
											keepCached
											&&  activity.cacheService != null
											&&  cacheItem.fileName != null
											&&  cacheItem.fileName.length() > 0
											&&  (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists == false) {
										activity.cacheService.setItemDownloaded(url, false);
										isDirty = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is settled by the file:
									// present sets the flag, absent resets the state to NONE.
									boolean fileExists =
											keepCached
											&&  activity.cacheService != null
											&&  cacheItem.fileName != null
											&&  cacheItem.fileName.length() > 0
											&&  (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									isDirty = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued rows that are downloadable and not
								// live are queued with the service; rows still marked playing or
								// streaming that are not the current item become STOPPED.
								if (autoLoad  &&  state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()  &&  item.type.isLiveStream() == false) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
												|| state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist  ||  ! isCurrentItem)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									isDirty = true;
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isSamePlaylist  &&  isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									isDirty = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									isDirty = true;
								}
							}
						}
			} else {
				// Without a playback service only the file checks run.
				int size = activity.playlist.size();

				for (int i = 0;  i < size  &&  isCancelled() == false;  i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String url = item.uri;

					if (activity.cacheService.hasCacheItem(url)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(url);
						if (cacheItem.downloaded) {
							boolean fileExists =
									keepCached
									&&  activity.cacheService != null
									&&  cacheItem.fileName != null
									&&  cacheItem.fileName.length() > 0
									&&  (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
							if (fileExists == false) {
								activity.cacheService.setItemDownloaded(url, false);
								isDirty = true;
							}

						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists =
									keepCached
									&&  activity.cacheService != null
									&&  cacheItem.fileName != null
									&&  cacheItem.fileName.length() > 0
									&&  (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
							if (fileExists) {
								activity.cacheService.setItemDownloaded(url, true);
							} else {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							isDirty = true;
						}
					}
				}
			}
		} else {
			if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
		}
		// Returned boxed as a Boolean for onPostExecute's cast.
		return isDirty
				? true
						: false;
	}

	/**
	 * Redraws only when the pass changed something and was not cancelled.
	 */
	@Override
	protected final void onPostExecute(Object data) {
		Boolean isDirty = (Boolean)data;
		if (isCancelled() == false  &&  isDirty) {
			if (activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
	}


	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		eventName();
		getString(R.string.Audio460775_activity_title);
	}

	/**
	 * Moves the playlist cursor first, then takes the item from the adapter; with no item nothing
	 * is sent. The service gets this playlist and a PLAY intent for the row; if it is not yet
	 * bound the same intent is used to bind, and the connection callback refreshes the controls.
	 */
	private void playTrack(final int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (AudioItem) (adapter != null
				? adapter.getItem(position)
						: null);
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;

			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Dialog 2 shows track info in the inflated trackInfoView, kept for onPrepareDialog and for
	 * saving the scroll; OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate
	 * progress shown while info is fetched; cancelling it cancels the task and removes the dialog
	 * so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater
				.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialog 2 fills each section from the trackInfo fields, hiding heading, divider line and text
	 * when a value is empty. Preparing dialog 3 is what starts the fetch for gettingTrackInfoItem:
	 * stream info for live streams, asset info for bundled files and remote info otherwise, each
	 * result reaching showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo  &&  trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(
								trackInfoTitle != null  &&  trackInfoTitle.length() > 0
								? trackInfoTitle
										: getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after this preparation pass, once
							// the description text is in place.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URL equal to lastBadHtml skips the network and shows the item's own
						// details with empty metadata.
						if (isNewHtml(item.uri)) {
							gettingTrackInfoItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata info) {
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						gettingTrackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata info) {
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String fileName = item.uri;
								// The asset path is the playlist folder plus the file name.
								// Example: folder Audio460775/playlist_198 and file a.mp3 give
								// Audio460775/playlist_198/a.mp3; a null or empty folder leaves
								// just a.mp3.
								String folder = playlist != null ? playlist.folder : "Audio460775/playlist_198";
								String path = folder != null
										&&  ! "".equals(folder)
										? folder + "/" + fileName
										: fileName;
								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								// An asset that cannot be opened clears the fetch state and
								// removes the progress dialog through the handler, after
								// preparation returns.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no item to fetch, the progress dialog is removed the same way.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml; true otherwise, including when nothing has
	 * been recorded.
	 */
	private boolean isNewHtml(String url) {
		if (url == null)
			return false;

		if (lastBadHtml == null)
			return true;

		return url.equals(lastBadHtml)
				? false
						: true;
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * trackInfo fields and shows dialog 2. With metadata, the title gains the stream's song title
	 * after a blank line and the stream section lists status, listeners, peak, maximum and
	 * bitrate; artist, album and year are always blanked and the description comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String extraInfo;
					if (info != null && info != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + info.getSongTitle()
										: item.title;
								extraInfo = getString(info.status != 0
										? R.string.metadata_status_online
												: R.string.metadata_status_offline)
												+ lineSeparator
												+ getString(R.string.metadata_current_listeners,
														info.currentListeners,
														info.uniqueListeners)
														+ lineSeparator
														+ getString(R.string.metadata_peak_listeners, info.peakListeners)
														+ lineSeparator
														+ getString(R.string.metadata_max_listeners, info.maxListeners)
														+ lineSeparator
														+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						extraInfo = "";
					}
					trackInfoShoutcast = extraInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The item id is the row position set by onCreateItemContextMenu, with -1 going to super.
	 * Groups 1 to 3 set a sound, visiting the write-settings screen first when that permission is
	 * missing; 4 shares; 6 opens the info progress dialog; 11 to 19 download, queue, cancel, play,
	 * pause, stop, reset or delete cache for the row. Unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(RC_SET_RINGTONE, position);
					} else {
						requestWriteSettings(RC_SET_RINGTONE, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(RC_SET_ALERT, position);
					} else {
						requestWriteSettings(RC_SET_ALERT, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(RC_SET_ALARM, position);
					} else {
						requestWriteSettings(RC_SET_ALARM, position);
					}
				}
				break;

			case 4:
				if (shareContextEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String what = describeTrack(selectedItem);

							if (what == null  ||  what.length() == 0)
								what = getString(R.string.listening_to,
										AppTheme.getAppName(this,colorTheme));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, what);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();

						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6:
				AudioItem trackItem = null;
				if (playlist != null)
					trackItem = playlist.getItem(position);
				if (trackItem != null) {
					gettingTrackInfoItem = trackItem;
					showDialog(3);
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null  &&  streamItem.isDownloadable()
					&&  streamItem.type.isLiveStream() == false) {
						boolean started = false;

						// Each PendingIntent gets its own request code from IdGenerator, one for
						// the play intent and one for the reload intent.
						int requestCode = IdGenerator.next();
						Playlist thePlaylist = playlist;
						String title = streamItem.title;
						// The play intent carries the row, playlist id, manager prefix, title and
						// a pending load of the private playlist file, and is wrapped as the
						// autoplay PendingIntent handed to the download.
						Intent playIntent =
								new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (thePlaylist != null)
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", thePlaylist.id);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
								Audio460775_PlaylistManager.getPrefix());
						if (title != null  && ! title.isEmpty())
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
						Intent loadIntent =
								Audio460775_PlaylistManager.createLoadIntent(this, PRIVATE_PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplay != null) {
							// A bound cache service is called directly; otherwise the service is
							// started with an equivalent DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.download(streamItem.uri, false, true, autoplay);
							} else {
								Intent service =
										new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								service.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", streamItem.uri);
								service.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								service.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplay);
								startService(service);
							}
							started = true;
							eventName();
							getString(R.string.Audio460775_activity_title);
						}
						if (! started) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break; 

			case 12:
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null  &&  streamItem.isDownloadable()
					&&  streamItem.type.isLiveStream() == false) {
						if (cacheService != null) {
							cacheService.queueDownload(streamItem.uri);
						} else {
							Intent service =
									new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							service.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", streamItem.uri);
							service.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(service);
						}
					}
				}
				break;

			case 13:
				if (playlist != null  &&  cacheService != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null)
						cacheService.cancelDownload(streamItem.uri);
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				eventName();
				getString(R.string.Audio460775_activity_title);
				break;

			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if (audioService != null
				&&  playlist != null
				&&  (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null
				&&  playlist != null
				&&  (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 18:
				if (audioService != null  &&  playlist != null) {
					boolean deleted = false;
					// For the service's current row the playback is also sought back to 0; either
					// way the cached size is set to 0 when the cache service is bound, and the
					// list redraws if anything changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						deleted = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
						deleted = true;
					}

					if (deleted) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(position);
					if (streamItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(streamItem.uri);
						} else {
							Intent service =
									new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							service.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", streamItem.uri);
							startService(service);
						}
					}
				}
				break; 

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
}
