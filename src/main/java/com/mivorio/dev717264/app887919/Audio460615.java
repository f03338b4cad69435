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
import android.text.format.DateUtils;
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
 * Lifecycle order matters: onCreate creates the LocalBroadcastManager, views and playlist request;
 * onStart binds both services and registers the three receivers on that manager; onStop saves,
 * unbinds and unregisters in reverse. Most handlers check audioService, playlist and recyclerView
 * adapter for null because broadcasts, bindings and playlist loads can finish in any order.
 */
public class Audio460615 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Built into every PlaylistManager action this activity sends and every broadcast it filters
	 * for in onStart; changing it on one side only means loaded or expanded playlists are never
	 * received.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460615";
	/**
	 * Sent as the FILENAME extra for save, load and expand requests and to createLoadIntent, so
	 * all of them refer to the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio460615_playlist.json";
	/**
	 * Named preferences file holding the repeat and shuffle modes; list position and player state
	 * go to the activity's own getPreferences file instead.
	 */
	private static final String ACTIVITY_PREFS_NAME = "com.mivorio.dev717264.app887919.AudioActivity";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Key under which setShuffleMode stores the ShuffleMode name and savedShuffleMode reads it
	 * back.
	 */
	private static final String PLAYLIST_SHUFFLE_PREF = "PLAYLIST_MODE";
	/**
	 * Intent extra giving a track index to start on launch; onCreate reads it only when there is
	 * no saved state, so a rotation does not restart playback.
	 */
	private static final String extraAutoPlayTrack = "AutoPlayTrack";
	private static final String extraFromNotification = "fromNotification";

	/**
	 * These three values serve as the pendingRequestType codes and also as the request codes
	 * passed to requestPermissions, so onRequestPermissionsResult can tell which sound type was
	 * asked for.
	 */
	private static final int REQUEST_TYPE_RINGTONE = 1;
	private static final int REQUEST_TYPE_NOTIFICATION = 2;
	private static final int REQUEST_TYPE_ALARM = 3;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: the
	 * finished track-info view and the progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; it must stay distinct from the three
	 * request-type codes because onActivityResult and onRequestPermissionsResult switch on these
	 * numbers.
	 */
	private static final int REQUEST_WRITE_CODE = 50;

	/**
	 * Context-menu group ids say which action was picked, while the item id carries the track
	 * position. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; onContextItemSelected also
	 * handles the download, playback, reset and delete groups.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_CONTEXT_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_DOWNLOAD = 11;
	private static final int GROUP_ID_DOWNLOAD_QUEUE = 12;
	private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_ID_PLAY_TRACK = 14;
	private static final int GROUP_ID_PLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_RESET_POSITION = 18;
	private static final int GROUP_ID_DELETE = 19;

	private static boolean ready = true;
	/**
	 * Static, so every instance of this activity asks the same AdGate in shouldShowAds.
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppTheme, and the share actions pass it to
	 * AppTheme.getAppName.
	 */
	int themeId = -1;

	/**
	 * Remember which sound type and track a ringtone request is for while a permission dialog or
	 * the settings screen is open; -1 means nothing pending, and every outcome path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	// Colors to use for layout
	private int layoutColor;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Starting values only; applyThemeColors, run at the end of onCreate, replaces both before any
	 * icon uses them.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Copy of the last text passed to setTrackTitle. Several handlers compare it with the no-track
	 * string to decide whether to overwrite or blank the title, and it is saved and restored
	 * across recreation.
	 */
	private String statusText;
	/**
	 * True when the resource playlist needs expanding by the manager service. It decides whether
	 * onStop saves, onRestart reloads or re-expands, and whether the refresh menu item exists.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending; // If true, auto-play first track after playlist has loaded
	/**
	 * Index from the launch intent or -1; consumed and reset to -1 by whichever of
	 * onServiceConnected or refreshList first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when the refresh item is removed;
	 * progress calls check it before expanding or collapsing.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when startProgressIndicator runs before the menu exists, so onCreateOptionsMenu can
	 * start the indicator once the refresh item is found.
	 */
	private boolean startProgressWhenReady; // Start progress indicator as soon as refresh action item is ready
	private boolean needRefreshAction;

	/**
	 * The showingTrackInfo flag and the trackInfo fields below hold the content of the track-info
	 * dialog so onPrepareDialog can rebuild it after recreation; onSaveInstanceState saves them
	 * and onCreate reads them back.
	 */
	boolean showingTrackInfo;
	private View trackInfoView; // Displayed in dialog
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * serviceBinding is set before bindService so a second onStart, or playTrack, does not bind
	 * again while the connection is pending; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader trackInfoCache;

	/**
	 * Each flag both adds a context-menu item in onCreateItemContextMenu and gates the matching
	 * branch in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showContextShareOption = true;
	private boolean showShareMenu = true;

	/**
	 * Item whose info is being fetched. It is saved under the GettingTrackInfo key so the fetch
	 * can restart after recreation, and it also tells onCreate to skip the cached playlist age
	 * limit.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because it is read by the track-info path and written from saved state;
	 * differsFromLastBadHtml compares stream URIs against it.
	 */
	volatile String lastBadHtml;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started by cacheServiceConnection once the cache service is bound, and cancelled and dropped
	 * in onStop.
	 */
	private Audio460615.CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Flipped by the blink runnable on each tick to choose the next visibility of the current-time
	 * label.
	 */
	private boolean textBlinkOn; // Flag to help with blinking text
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display captured at the end of onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder) {
			// The binder is cast to ServiceBinder and the service is read from its serviceRef. The
			// UI is refreshed before the playlists are reconciled, so the controls first show the
			// service's existing state.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused track from this playlist makes the current-time label blink so the pause is
			// visible.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkHandler != null))
				blinkHandler.start();

			// If the service already holds a non-empty copy of the same playlist, the activity
			// adopts the service's object so both share one current index and state; if the
			// service holds a different non-empty playlist, neither side changes; if it holds
			// none, the activity's playlist is handed over without auto-play.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A launch index wins over autoPlayPending. It plays only when the service is
				// stopped, or paused on another playlist, so playback already running is not
				// interrupted; either way the pending flags are cleared so the request is not
				// repeated.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the modes from preferences, which may differ from what the service
			// reported.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder) {
			// The field is set before the sync task is built because CacheSyncTask reads
			// activity.audioCacheService from its background thread. The cache is switched to the
			// shared file first, then the old per-activity file is merged in and removed, before
			// the task checks entries.
			audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460615_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460615.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Dropped together with the bound flag so nothing uses data from a disconnected cache
			// service.
			trackInfoCache = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; resetBlink stops the
	 * timer and forces the label visible so it never stays hidden after a stop.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (textBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkOn = !textBlinkOn; // Toggle textBlinkOn flag
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label. It reposts itself every 1000 ms
	 * only while isPlaying is true, so the loop ends on pause or stop and refreshPlaybackUi starts
	 * it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					String currentTime;
					// -1 means the service has no position, so the label shows 0:00 instead of a
					// formatted time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(progress);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * If the menu is not built yet, the request is remembered in startProgressWhenReady and
	 * carried out by onCreateOptionsMenu.
	 */
	private void startProgressIndicator() {
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * Clearing the deferred flag stops a later onCreateOptionsMenu from starting a spinner for a
	 * job that has already ended.
	 */
	private void stopProgressIndicator() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void resetBlink() {
		if (blinkHandler != null) {
			if (currentTimeView != null) {
				blinkHandler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks the seek bar up again if onStop has cleared the field.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up afresh on each call because onStop clears the field. With a
	 * service playing this playlist the bar is enabled, sized to the track duration and driven by
	 * progressRunnable; otherwise every control is reset to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when there is no title view yet, no
				// status text, or the status is the no-track placeholder, so an error or stream
				// text already shown is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				else if (statusText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				else if (statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int progress = audioService.getCurrentPosition();
				String currentTime;
				if (progress == -1) {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				else {
					seekBar.setProgress(progress);
					currentTime = TimeFormatter.format(progress);
				}

				setCurrentTime(currentTime);
				int mediaDuration = audioService.getDuration();
				String totalTime;
				// -1 from getDuration means unknown, shown as 0:00.
				if (mediaDuration == -1)
					totalTime = "0:00";
				else
					totalTime = TimeFormatter.format(mediaDuration);
				setTotalTime(totalTime);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
			else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while the service plays this playlist; the time label
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * On the first call an adapter is created for the playlist; later calls swap the playlist into
	 * the existing adapter. The saved scroll position is then restored, and a pending auto-play
	 * runs under the same rule as in onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460615));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays the launch index only when the service is stopped, or paused on another
				// playlist; the index is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				// Without a launch index, nothing more happens unless autoPlayPending was set, in
				// which case the first track is tried.
				if (!autoPlayPending)
					return;
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The playlist object travels through the manager's static setLastPlaylist slot, not the
	 * intent, so it must be stored before startService; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(ACTION_PREFIX + ".PlaylistManager.action.SAVE", null, this, Audio460615_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio460615_PlaylistManager.setLastPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Hands the manager an empty named playlist carrying the current modes, plus the resource
	 * array ids from which it fills the tracks, and asks it to save afterwards. The spinner
	 * started here is stopped by the PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(ACTION_PREFIX + ".PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460615_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460615/playlist_59";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist intentPlaylist = expander.build();
		Audio460615_PlaylistManager.setLastPlaylist(intentPlaylist);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460615_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460615_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460615_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460615_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

		startProgressIndicator();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand instead. onCreate passes one day, or 0 when a track-info dialog was open or being
	 * fetched; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylistIntent = new Intent(ACTION_PREFIX + ".PlaylistManager.action.LOAD", null, this, Audio460615_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}

	// Hands the newly loaded playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Example: the service plays item X at index 3 of its list, and the new list holds X at
		// index 5. The stored index fails the item check or is looked up anew, indexOf finds 5
		// (falling back to a URI match), and the new list's current index becomes 5.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service list already matches the activity's old playlist, no index is
				// carried; when it differs and is not even the same playlist as the new one, the
				// method returns and the service keeps its own list.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					int currentIndex = serviceList.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The service's state is copied so rows and saved state show the track as playing
				// or paused; the new list is then handed to the service even when it held none.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The first fully visible row, or 0 when none is fully visible, goes to the activity's own
	 * preferences along with the player state name and current track. commit writes synchronously,
	 * so the values exist before a refresh or a stop continues.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF. A stored string that is not a RepeatMode constant name makes
	 * valueOf throw. null is returned only when the preferences object itself is null.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences preferences = getActivityPreferences();
		return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences preferences = getActivityPreferences();
		return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_SHUFFLE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when savedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same order as currentShuffleMode: preference first, then the playlist, the service and
	 * finally OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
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

	/**
	 * Scrolls to the row saved by saveListPosition, or 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int savedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
	}

	@Override
	protected final void applyColors(int primaryColor, int backgroundColor) {
		if (primaryColor != -1) {
			layoutColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(layoutColor);
		}

		applyThemeColors(backgroundColor);
	}

	/**
	 * primaryColor comes from the toolbar theme's text color when no background is given,
	 * otherwise from the argument; accentColor is derived from it through the same theme, or
	 * equals it when the theme attribute is absent. Transport icons, title and times get the
	 * primary color, and the shuffle and repeat indicators get the accent.
	 */
	private void applyThemeColors(int backgroundColor) {
		if (backgroundColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context secondaryColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
				primaryColor = ThemeUtils.getTextColor(secondaryColor);
			}
		}
		else {
			primaryColor = backgroundColor;
		}

		accentColor = primaryColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context secondaryColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
			accentColor = ThemeUtils.getSecondaryColor(secondaryColor, primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && isPhone())
				menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showContextShareOption)
				menu.add(GROUP_ID_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Return the activity classes of this application
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored so playTrack never gets an invalid index from a click.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio460615_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460615_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The AdGate decides with this activity and the placement name none.
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL shows the shuffle drawable in the accent color and SHUFFLE shows it in the
		// primary color, so the tint alone shows which mode is on; the SHUFFLE case keeps the
		// current drawable.
		int color;
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
			}

			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain repeat drawable in the accent color; ONE_TRACK swaps in the
		// repeat-one drawable and ALL_TRACKS the plain one, both tinted with the primary color by
		// the final setColorFilter.
		int color;
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
			}

			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity's list is shuffled at once. The service's list is shuffled only when
		// hasSameOrder reports that its order differs from the activity's freshly shuffled list,
		// so a list object shared by both is not shuffled twice. The mode is then persisted, and a
		// toast appears only for a non-empty message, which the menu path omits.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					boolean isSameContent = servicePlaylist.hasSameOrder(playlist);
					if (!isSameContent)
						servicePlaylist.shuffle();
				}
				else
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_SHUFFLE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the activity playlist through its
		// field; the mode is also persisted so currentRepeatMode returns it from now on.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this playlist, so a different
		// playlist playing still shows play here.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private boolean differsFromLastBadHtml(String url) {
		// Returns false for a null URL, so callers treat a missing URI like the last failed one.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName) {
		// Requires the cache service to be bound and a non-empty name, then checks that the file
		// at the service's item path exists.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void setTotalTime(String time) {
		// This setter and the two below find their view lazily and skip silently if the layout
		// lacks it.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so later comparisons and saved
		// state still see the text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saves the scroll position on every pause so restoreListPosition has a value after a
		// reload or restart.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type is re-read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service if not bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startService = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers go on the LocalBroadcastManager created in onCreate, and each is
		// registered only if onStop has cleared it, so repeated starts do not register twice.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the no-track state until the service connection calls refreshPlaybackUi again with
		// real data.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio460615_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancelling stops the background loop at its next isCancelled check, and onPostExecute
		// then skips the adapter refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next refreshPlaybackUi and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;

		resetBlink();
		stopProgressIndicator();
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its listener does not post a dialog to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// A pending fetch item is saved so onCreate can see it and the progress dialog can restart
		// the fetch.
		if (trackInfoItem != null)
			state.putParcelable("GettingTrackInfo", trackInfoItem);

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is open, so a reopened dialog scrolls
		// back to the same place.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu tempMenu = item.getSubMenu();
			if (tempMenu != null) {
				int resId = ((currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem foundItem = tempMenu.findItem(resId);
				if (foundItem != null)
					foundItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu tempMenu = item.getSubMenu();
			if (tempMenu != null) {
				int resId = R.id.repeat_mode_off;
				Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
				switch (currentRepeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem foundItem = tempMenu.findItem(resId);
				if (foundItem != null)
					foundItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// EXPANDED makes the manager expand the resources again, and SAVED reloads the stored file
		// if it is at most a day old; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460615_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed when sharing is
		// disabled.
		if (showShareMenu) {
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

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startProgressIndicator();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt so
				// restoreListPosition can return to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio460615_activity_title);
				result = true;
				break;

			case R.id.repeat_mode_all:
				// The repeat entries take effect only once a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.share:
				// Share text comes from the service's now-playing text, with the URI appended for
				// remote items; without a prepared service it comes from the playlist's current
				// item, and as a last resort from the app name. Example: title Song on a remote
				// item gives the listening_to text for Song, a space, then the item's URI.
				String share = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)) {
						if (!title.equals(getString(R.string.no_track)))
							share = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (share.length() > 0)
							share += " ";
						share += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					share = buildNowPlayingText(playlist.getCurrentItem());

				if (share.length() == 0)
					share = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(shareIntent);

				result = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// The stop action is sent as a service intent naming the service's own class.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	private String buildNowPlayingText(AudioItem item) {
		// Example: title Song, album A, artist B and no year give Song (A, B); a remote item then
		// gets a space and its URI. Without a title only the URI is used. The result is always
		// passed through the listening_to string.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveYear)
						title += year;
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				nowPlayingText = title;
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist, so events from another
	 * playlist never touch these controls. STATE_CHANGED updates buttons, blink and seek bar per
	 * state, then refreshes the adapter for row markers.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// valueOf throws if the broadcast carries a state name that is not a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// On stop the title is blanked unless it already shows the no-track
					// placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;

					// Playing goes through refreshPlaybackUi so the duration, position and
					// progress loop are set up again.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null)
							blinkHandler.start();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and label to the position the service reports, in milliseconds.
				if (seekBar != null) {
					int posInMillis = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(posInMillis);
					setCurrentTime(TimeFormatter.format(posInMillis));
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; while stopped, any other text is blanked
				// unless the placeholder is already shown.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				// A service error message replaces the track title.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies. For LOADED and EXPANDED, fullyInSync is worked out against
	 * the old playlist before it is replaced; if the service had no list or the same one, the new
	 * list is handed over again after syncServicePlaylist. NOT_LOADED falls back to expanding, and
	 * an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				boolean fullyInSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// The new list comes from the manager's static slot, and the modes from
				// preferences are laid over it.
				Playlist intentPlaylist = Audio460615_PlaylistManager.getLastPlaylist();
				if (intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					// Only the loaded path saves the list here; the expand request already asked
					// the manager to save after expanding.
					savePlaylist();

					if (fullyInSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkHandler != null))
						blinkHandler.start();
				}
			} else if ((ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean fullyInSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist intentPlaylist = Audio460615_PlaylistManager.getLastPlaylist();
				if (intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					if (fullyInSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopProgressIndicator();
			} else if ((ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if ((ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR").equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with playback state for
	 * every track, returning whether anything changed. It reads the activity's playlist and
	 * service fields from a worker thread, checks isCancelled on each iteration, and onPostExecute
	 * refreshes the list only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio460615 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean cacheAudioEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// With a playback service, the current item counts only when the service plays
				// this playlist; otherwise a placeholder from AudioItem.empty() is used for the
				// comparisons.
				if (activity.audioService != null) {
					boolean playlistInSync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (playlistInSync ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							boolean trackIsCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasCacheItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								// A record flagged downloaded is unflagged when caching is off or
								// its file is gone; a record in DOWNLOADED state without the flag
								// gets the flag if the file exists, or is reset to NONE.
								if (cacheItem.downloaded) {
									if (!(cacheAudioEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAudioEnabled && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(trackUri, true);
									else
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED downloadable non-live tracks are
								// queued again; PLAYING or STREAMING records on any track other
								// than the current one are set to STOPPED.
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playlistInSync || !trackIsCurrent)) {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record shows STREAMING, PLAYING or PAUSED to
							// match the service; when the service is neither playing nor paused,
							// the record is left alone.
							if (playlistInSync && trackIsCurrent) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										playState = CacheItem.CacheState.STREAMING;
									else
										playState = CacheItem.CacheState.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused())
										continue;
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(trackUri, playState);
								changed = true;
							}
						}
					}
				}
				else {
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.audioCacheService.hasCacheItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.downloaded) {
									if (cacheAudioEnabled && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemDownloaded(trackUri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheAudioEnabled && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemDownloaded(trackUri, true);
									else
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Central test used by the receivers and controls: true only when the service is bound and
		// holds the same playlist as this activity.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPhone() {
		// A missing TelephonyManager counts as a phone, so the ringtone option stays available.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With storage permission already granted, the sound is set at once and the pending values
	 * cleared. Otherwise the request type is used as the permission request code, with an
	 * explanation dialog first when the system asks for one; onRequestPermissionsResult finishes
	 * the job with the stored track index.
	 */
	private void requestRingtonePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460615.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			return;
		}

		switch (requestType) {
			case REQUEST_TYPE_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_TYPE_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_TYPE_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// OK opens the system write-settings screen for this package; onActivityResult then
		// re-enters requestRingtonePermission with the stored values. Cancel or back clears them.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, REQUEST_WRITE_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid item, not a live
		// stream, and a ringtone only on a phone; each failure shows its own toast. The item,
		// playlist folder and type then go to SetRingtoneService.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime check applies, so writing settings counts as allowed.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission result carries only the request code, so the track comes from
		// pendingTrackIndex. The pending values are cleared afterwards for every code, handled or
		// not.
		switch (requestCode) {
			case REQUEST_TYPE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_TYPE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_TYPE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_CODE:
				// Returning from the settings screen resumes the ringtone request only if writing
				// is now allowed and both pending values are still set.
				if (canWriteSettings()) {
					if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
						requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands the activity's playlist to the service each time and starts its
				// current index, or 0 without a playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						getEventName();
						getString(R.string.Audio460615_activity_title);
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case R.id.prev:
					// Previous and next go to the service when it plays this playlist; otherwise
					// only the local current index moves and the list is redrawn.
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(serviceIntent);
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
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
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
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
					// toast for each step.
					Playlist.RepeatMode repeatMode = currentRepeatMode();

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
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Fills the inflated info view from the stored fields. Each of artist, album, year,
			// stream info and description shows its heading, line and text together, or hides all
			// three when empty. The scroll offset is applied through post because the view has no
			// size yet.
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || (trackInfoView == null))
					break;

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String titleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}

				View labelView;
				View lineView;
				TextView textViewUntyped;

				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textViewUntyped = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textViewUntyped != null) {
						textViewUntyped.setText(trackInfoArtist);
						textViewUntyped.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textViewUntyped != null)
						textViewUntyped.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textViewUntyped = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textViewUntyped != null) {
						textViewUntyped.setText(trackInfoAlbum);
						textViewUntyped.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textViewUntyped != null)
						textViewUntyped.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textViewUntyped = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textViewUntyped != null) {
						textViewUntyped.setText(trackInfoYear);
						textViewUntyped.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textViewUntyped != null)
						textViewUntyped.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textViewUntyped = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textViewUntyped != null) {
						textViewUntyped.setText(trackInfoShoutcast);
						textViewUntyped.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textViewUntyped != null)
						textViewUntyped.setVisibility(View.GONE);
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textViewUntyped = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textViewUntyped != null) {
						textViewUntyped.setText(trackInfoDescription);
						textViewUntyped.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (labelView != null)
						labelView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textViewUntyped != null)
						textViewUntyped.setVisibility(View.GONE);
				}
				break;

			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams use StreamInfoTask unless the URI equals the last failed one,
					// in which case the dialog opens at once with empty metadata.
					if (item.type.isLiveStream()) {
						if (differsFromLastBadHtml(item.uri)) {
							trackInfoItem = item;
							TrackInfoTask.Listener streamCallbacks = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallbacks);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
						else
							showTrackInfo(item, TrackMetadata.empty());
						break;
					}

					trackInfoItem = item;
					TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};

					// Assets are opened under the playlist folder, for example folder/track.mp3.
					// If opening fails, the dialog still opens through the handler with null
					// metadata; other items are fetched with RemoteInfoTask.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
						trackInfoTask = assetInfoTask;
						try {
							String mediaUri = item.uri;
							String resourceDirectory = playlist != null ? playlist.folder : "Audio460615/playlist_59";
							if ((resourceDirectory != null) && !"".equals(resourceDirectory))
								mediaUri = resourceDirectory + "/" + mediaUri;
							AssetFileDescriptor descriptor = getAssets().openFd(mediaUri);
							assetInfoTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
					}
				}
				else {
					// With no item to fetch, the progress dialog is removed through the handler
					// instead of during preparation.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach it. OK or back clears showingTrackInfo so the dialog is not restored
				// later.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				builder.setView(trackInfoView);

				DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, posListener);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);

				dialog = builder.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets its item,
				// so the dialog is not rebuilt after recreation.
				DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(progressCancelListener);
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Task fields are cleared at once; the dialog work is posted to uiHandler. With metadata,
		// the title gets the song title after a blank line and the stream-info field gets status,
		// listener, peak, maximum and bitrate lines; artist, album and year are always blanked.
		// showDialog then runs onPrepareDialog to fill the view.
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					boolean haveMetadata = ((info != null) && (info != TrackMetadata.empty()));
					String trackInfo;
					if (haveMetadata) {
						String cr = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + cr + cr + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						StringBuilder builder = new StringBuilder();
						String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						builder.append(status).append(cr);

						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(cr);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(cr);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(cr);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));

						trackInfo = builder.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfo = "";
					}

					trackInfoShoutcast = trackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 means no track, so the item goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			case GROUP_ID_RINGTONE:
				if (showRingtoneOption) {
					// Each sound type first needs settings-write access, then storage permission;
					// requestWriteSettingsPermission and requestRingtonePermission chain through
					// onActivityResult.
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_TYPE_RINGTONE, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, trackIndex);
				}
				break;

			case GROUP_ID_NOTIFICATION:
				if (showNotificationOption) {
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_TYPE_NOTIFICATION, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, trackIndex);
				}
				break;

			case GROUP_ID_ALARM:
				if (showAlarmOption) {
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_TYPE_ALARM, trackIndex);
					else
						requestWriteSettingsPermission(REQUEST_TYPE_ALARM, trackIndex);
				}
				break;

			case GROUP_ID_CONTEXT_SHARE:
				if (showContextShareOption) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String share = buildNowPlayingText(audioItem);
							if (share.length() == 0)
								share = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, share);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case GROUP_ID_DOWNLOAD:
				// Wraps a PLAY intent for this track, carrying the playlist id, manager prefix,
				// title and a pending load-playlist intent, in a PendingIntent the cache service
				// can fire after downloading. IdGenerator.next gives each PendingIntent its own
				// request code so they are not merged with earlier ones. Without a bound cache
				// service the same request is sent as a DOWNLOAD intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460615_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
						Intent loadPlaylistIntent = Audio460615_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getString(R.string.Audio460615_activity_title);
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case GROUP_ID_DOWNLOAD_QUEUE:
				// Queues the download directly when the cache service is bound, otherwise starts
				// it with auto-play off.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						else
							audioCacheService.queueDownload(audioItem.uri);
					}
				}
				break;

			case GROUP_ID_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case GROUP_ID_PLAY_TRACK:
			case GROUP_ID_PLAY:
				playTrack(trackIndex);
				getEventName();
				getString(R.string.Audio460615_activity_title);
				break;

			case GROUP_ID_PAUSE:
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case GROUP_ID_STOP:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case GROUP_ID_RESET_POSITION:
				// The current track is seeked to 0; the cached size is reset for the chosen track
				// when a cache service exists, and the list is redrawn only if something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case GROUP_ID_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
						else
							audioCacheService.deleteCache(audioItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets the playlist index even when no service exists, then hands the playlist to the service
	 * and sends PLAY with the index. If the service is not yet bound, the same intent is used to
	 * bind and the UI refresh waits for onServiceConnected; trackTitleView is cleared so
	 * setTrackTitle finds the view again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// Bind if not yet bound; otherwise update the UI right away
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because onStart registers all receivers on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460615_activity_title);

		// The controls stub is inflated with NO_ID so the inflated layout keeps its own id, and it
		// is hidden if inflation returns null.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Assign the button listener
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = AppTheme.getThemeId(this);

		// Local copies of the saved dialog flags; they decide below whether the playlist may load
		// from its one-day cache.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch index is read only on a fresh start; autoPlayPending is reset in every case.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(extraAutoPlayTrack, -1);
			intent.getBooleanExtra(extraFromNotification, false);
		}
		autoPlayPending = false;

		// Unless the manager is already loading, an expandable playlist is loaded (from cache up
		// to a day old unless a dialog was involved), and a plain one is built from the resource
		// arrays and shown at once. During a load only the expandable flags are recomputed on a
		// fresh start, and a running expansion shows the spinner.
		if (!Audio460615_PlaylistManager.isLoading(this)) {
			int playlistTypesResId = R.array.Audio460615_track_types;
			int playlistFilesResId = R.array.Audio460615_track_files;

			playlistExpandable = Playlist.isExpandable(this, playlistTypesResId, playlistFilesResId);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean loadFromCache = (!showingTrackInfo && !gettingTrackInfo);
				long maxAge = (loadFromCache ? DateUtils.DAY_IN_MILLIS : 0);
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460615/playlist_59";
				expander = expander.addTracks(this, playlistFilesResId, R.array.Audio460615_track_titles, R.array.Audio460615_track_descriptions, playlistTypesResId);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio460615_track_types, R.array.Audio460615_track_files);
			}

			if (Audio460615_PlaylistManager.isExpanding(this))
				startProgressIndicator();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Runs last, once the controls stub is inflated, so the color filters reach the real
		// views.
		applyThemeColors(-1);
	}

	private void showToast(String message) {
		// A single Toast is reused so quick repeated taps replace the text instead of queueing
		// messages.
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * Gives audio_event: the activity type lowercased plus a fixed suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
}
