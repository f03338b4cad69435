/*
 * Plays a track list defined in resource arrays through a bound AudioService, and shows playback
 * in a control bar, a seek bar with elapsed and total time, and a RecyclerView of tracks. A fixed
 * list is built straight from the arrays; an expandable list is loaded, expanded and saved by
 * Audio460635_PlaylistManager, and the activity picks up the result from local broadcasts.
 * AudioService broadcasts drive the controls, while CacheSyncTask brings a bound
 * AudioCacheService's entries in line with files on disk. isPlayingPlaylist gates most control
 * updates, so the screen reacts only when the service holds this activity's list. Setting a track
 * as a sound passes through a write-settings step and a storage-permission step, and the request
 * is carried between them in pendingRequestCode and pendingRingtoneType.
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
import android.graphics.Color;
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

public class Audio460635 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//region Inner classes

	final class CacheSyncTask extends AsyncTask {

		/**
		 * The owning activity, set by cacheConnection before execute(). doInBackground reads its
		 * playlist, cacheService and audioService on the worker thread, and onPostExecute redraws
		 * its adapter on the UI thread.
		 */
		Audio460635 activity;

		/**
		 * Receives the Boolean that doInBackground returns. The list is redrawn only when some
		 * cache entry changed and the task was not cancelled, so a task cancelled in onStop leaves
		 * the views alone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Walks the playlist and makes each cache entry agree with the files on disk. When the
		 * audio service is bound, it also makes each entry agree with the live playback state. The
		 * result is true if any entry was altered. Nothing runs unless both playlist and
		 * cacheService are present.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run. With caching off no file is checked, so
				// fileExists stays false and every downloaded entry below loses its downloaded
				// flag.
				boolean cacheDownloads = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// An item counts as current only when the service is playing this same list.
					// Otherwise currentItem is AudioItem.empty(), and isSameAs against it decides
					// isCurrent.
					boolean onCurrentPlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = onCurrentPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					// The size is read once, and the loop stops early as soon as the task is
					// cancelled.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasCacheItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								CacheItem.CacheState state = cacheItem.state;
								// An entry flagged as downloaded loses the flag when its file is
								// gone or its file name is null or empty. Example: caching is on,
								// fileName is set and the file was deleted, so
								// setItemDownloaded(key, false) runs and changed becomes true.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (cacheDownloads && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(
											activity.cacheService.getItemPath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
								} else if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheDownloads && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(
											activity.cacheService.getItemPath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.cacheService.setItemDownloaded(key, true);
									} else {
										activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state may have been changed above.
								state = cacheItem.state;
								// With auto-download on, entries still QUEUED are sent to the
								// download queue. Live streams and items that are not downloadable
								// are skipped.
								if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!onCurrentPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING mark on anything other than the
									// service's current item of this list is stale, so it is reset
									// to STOPPED.
									activity.cacheService.setItemStatus(key,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item always gets the service's live state, overriding
							// anything set above, even if it had no cache entry. When the service
							// is neither playing nor paused, the entry is left as it is.
							if (onCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run, and playback marks are
					// left alone.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.hasCacheItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								CacheItem.CacheState state = cacheItem.state;
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (cacheDownloads && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(
											activity.cacheService.getItemPath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
								} else if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheDownloads && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(
											activity.cacheService.getItemPath(cacheItem.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.cacheService.setItemDownloaded(key, true);
									} else {
										activity.cacheService.setItemStatus(key,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Autoboxed to Boolean here; onPostExecute casts it back.
			return changed;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the control bar. Every action is dropped unless the
	 * service holds this activity's playlist, so broadcasts about another list never change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Update controls according to current state.
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			// STATE_CHANGED carries the state as an enum name. valueOf throws
			// IllegalArgumentException for a name that is not an AudioService.PlaybackState
			// constant, and NullPointerException when the extra is missing.
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				int player = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Stopped sets the seek bar and elapsed time back to zero and stops the blink. A
				// status other than the no-track text is blanked.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					resetBlink();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						statusText = "";
						setTrackTitle(statusText);
					}
					break;
				// Preparing shows the service's now-playing text and the pause button before
				// playback begins, and resets the position display to zero.
				case Preparing:
					if (audioService != null) {
						statusText = audioService.getNowPlayingText();
						setTrackTitle(statusText);
					}
					updatePlayButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Paused makes the elapsed time blink through blinkHelper. The other states call
				// resetBlink, which stops the blink and leaves the time visible.
				case Paused:
					updatePlayButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				// Playing re-reads everything from the service through updateControls. That call
				// also schedules the one-second progressUpdater while the service plays.
				case Playing:
					updateControls();
					updatePlayButtons(true);
					resetBlink();
					break;
				default:
					break;
				}
				// Row states depend on the playback state, so the list is redrawn after every
				// state change. recyclerView is set in onCreate, before onStart registers any
				// receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					statusText = errorMessage;
					setTrackTitle(statusText);
				}
			}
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
	 * Handles replies from Audio460635_PlaylistManager. A loaded or expanded list is read from its
	 * static getCurrentPlaylist() and becomes this activity's playlist, keeping the current
	 * shuffle and repeat modes. NOT_LOADED falls back to expanding from resources, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service has no list or
				// holds the old one, which means the service should follow the new list.
				boolean playingList =
					(audioService != null &&
						(audioService.getPlaylist() == null ||
							(audioService.getPlaylist().isSamePlaylist(playlist)))
					);
				// The modes are read before the swap. If preferences are unavailable, the
				// fallbacks in getRepeatMode and getShuffleMode would otherwise read the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio460635_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylistState copies the service's current track and player state into
					// the new list, then hands the list to the service.
					applyPlaylistState(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded case saves here. expandPlaylist asks the manager to save
					// after expanding, so the EXPANDED branch does not save.
					savePlaylist();
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// A service paused on this list restarts the blink, as onServiceConnected
					// does.
					updateControls();
					if (audioService != null &&
						isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list was found, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingList =
					(audioService != null &&
						(audioService.getPlaylist() == null ||
							(audioService.getPlaylist().isSamePlaylist(playlist)))
					);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Audio460635_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistState(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner started by expandPlaylist stops whether or not a list was
				// produced.
				stopRefreshProgress();
			} else if ("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is ignored, and an unknown name makes PlaylistStatus.valueOf
				// throw. Only ERROR_EXPANDING has an effect: it stops the spinner.
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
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

	//endregion Inner classes

	//region Fields

	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner should run but refreshMenuItem does not exist yet;
	 * onCreateOptionsMenu then starts the spinner and clears the flag. It is saved across restarts
	 * together with needRefreshAction, which decides whether the refresh item stays in the menu.
	 */
	private boolean progressPending;

	/**
	 * Set only while needRefreshAction is true. When it is null, startRefreshProgress and
	 * stopRefreshProgress work through progressPending alone.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 until onCreate reads the theme id. The share text uses it to look up the app name.
	 */
	int themeIndex = -1;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState saves it, and a posted scrollTo
	 * restores it once the dialog has laid out its text.
	 */
	int trackInfoScrollY;

	/**
	 * The list shown in the RecyclerView. After onServiceConnected adopts the service's copy, it
	 * can be the same object the service holds.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Rotation of the default display at creation, or -1 if the display could not be read.
	 */
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView timeCurrentView;
	private TextView timeTotalView;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The last text put in the track title. setTrackTitle keeps it current, and the bundle carries
	 * it across restarts.
	 */
	private String statusText;

	/**
	 * Holds a sound-setting request across the permission steps. pendingRequestCode holds the menu
	 * group (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track index.
	 * Both go back to -1 when the flow ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Decide which sound-setting entries appear in the context menu and whether a selection of
	 * them is acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean contextShareEnabled = true;

	private boolean retainingInstance;

	// Player defaults

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The bound service instance, set in onServiceConnected and cleared in onDestroy. Callers
	 * check it for null, either directly or through isPlayingPlaylist.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. Either flag stops onStart from binding again and makes onStop unbind.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used up
	 * once both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 starts once both the playlist and the service are ready. onCreate resets
	 * it to false.
	 */
	private boolean resumePending;
	/**
	 * Whether Audio460635_PlaylistManager must expand the track list, as Playlist.isExpandable
	 * reports, instead of the list being built directly from resources.
	 */
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Set by cacheConnection. The context-menu actions that need it start AudioCacheService with
	 * an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Started on each cache connection; onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Static, so all instances of this activity share one AdGate.
	 */
	private static AdGate adHelper = new AdGate();
	/**
	 * One Toast, reused by showToast so a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Tint for icons and text, and a separate color for the shuffle and repeat indicators. Both
	 * start as white at alpha 0xDF (223 of 255) until applyThemeColors sets them.
	 */
	private int tintColor = 0xDFFFFFFF, indicatorColor = 0xDFFFFFFF;
	private int backgroundColor;

	private PlaylistLoader pendingMetadata;

	private LocalBroadcastManager broadcastManager;

	private static boolean debugEnabled = true;

	/**
	 * The visibility the blink timer applies next to the elapsed time; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there. It moves
	 * track-info results onto the UI thread.
	 */
	private final Handler handler = new Handler();

	//endregion Fields

	//region Overriden methods

	@Override
	public void onCreate (Bundle bundle) {
		// Inflates the control bar from its stub, wires the buttons to onClick and restores the
		// saved dialog and progress state. The playlist then comes from one of three routes:
		// loading a saved expandable list, building a fixed list from resource arrays, or waiting
		// for a load or expansion already in progress.
		super.onCreate(bundle);
		// The receivers are registered in onStart and unregistered in onStop through this
		// LocalBroadcastManager, so only in-process broadcasts reach them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460635_activity_title);
		ViewStub boundStub;
		boundStub = (ViewStub)findViewById(R.id.music_controls);
		if (boundStub != null) {
			boundStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id from its own layout instead of taking one
			// from the stub.
			boundStub.setInflatedId(ViewStub.NO_ID);
			if (boundStub.inflate() == null) {
				boundStub.setVisibility(View.GONE);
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
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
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
		// From here on recyclerView is assumed present; several methods call getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}

		// Records whether a track-info fetch was running when state was saved. That changes the
		// playlist age accepted below.
		boolean restoredTrackInfoPending = false;
		if (bundle != null) {
			// The framework recreates managed dialogs after a configuration change and calls
			// onPrepareDialog again. These fields let dialog 2 be refilled and let dialog 3
			// restart its fetch.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoredTrackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so that the refresh item and its spinner survive a rotation in the middle
			// of an expansion.
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The auto-play request applies only on a fresh start. After a restart the bundle is
		// present, so autoPlayTrack stays -1.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		resumePending = false;

		// When the manager is idle, this activity starts the work itself. Otherwise it starts no
		// second job and waits for a PlaylistManagerReceiver broadcast.
		if (!Audio460635_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio460635_track_types, R.array.Audio460635_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist; a copy up to a day old is accepted unless track info is being restored.
				loadPlaylist((!showingTrackInfo && !restoredTrackInfoPending)
					? (24 * 60 * 60 * 1000) : 0);
			} else {
				// A fixed list is built at once from the four resource arrays, with source
				// AUTOMATIC, the saved modes and this class as owner, and is shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio460635/playlist_77";
				Playlist.PlaylistExpander expander = builder.addTracks(this,
					R.array.Audio460635_track_files,
					R.array.Audio460635_track_titles,
					R.array.Audio460635_track_descriptions,
					R.array.Audio460635_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start while the manager is busy still has to decide whether the refresh item
			// belongs in the menu. After a restart both flags already came from the bundle.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460635_track_types, R.array.Audio460635_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio460635_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// While this activity is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing Color.WHITE tells applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected final String getActivityType () {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle () {
		return getString(R.string.Audio460635_activity_title);
	}

	@Override
	public final String[] getActivityClasses () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void applyColors (int titleColor, int controlColor) {
		// -1 is the int value of opaque white (0xFFFFFFFF), so a white title color leaves the
		// control bar background unchanged. The control color goes on to applyThemeColors, where
		// white again means the toolbar theme is used.
		if (titleColor != -1) {
			backgroundColor = titleColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(controlColor);
	}

	@Override
	protected final boolean shouldShowAds () {
		// Whether ads are shown is decided by the shared AdGate.
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout () {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds () {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//region Track info

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		// Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 is the
		// progress dialog; preparing it starts the metadata fetch, whose result replaces it with
		// dialog 2.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its value is non-empty. Otherwise all three are GONE, so
			// no empty heading is left. The title always shows and falls back to the no-title
			// string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View hr = trackInfoView.findViewById(R.id.artist_line);
				TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				hr = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				hr = trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				hr = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				hr = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.
							findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the text set above has been laid
							// out.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// pendingTrackItem comes from the context menu or from the bundle. With no item,
			// dialog 3 has nothing to fetch and is removed.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream is queried with StreamInfoTask unless its URI is lastBadHtml, the
				// stream whose last query returned TrackMetadata.empty(). That stream shows the
				// dialog at once, without stream details.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo (TrackMetadata info) {
								// Identity comparison: only the shared empty instance marks the
								// URI, so the next request for that URI skips the query.
								if (info == TrackMetadata.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo (TrackMetadata info) {
							showTrackInfo(item, info);
						}
					};
					// Packaged tracks are read from assets under the playlist folder. Example:
					// folder Audio460635/playlist_77 and uri a.mp3 open
					// Audio460635/playlist_77/a.mp3. A null or empty folder leaves the uri as the
					// whole path.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String subfolder = playlist != null ? playlist.folder : "Audio460635/playlist_77";
							if (subfolder != null && !"".equals(subfolder)) {
								fileName = subfolder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Any other track is fetched by its URI with RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * The end point of every track-info fetch. It clears the task state, then on the UI thread
	 * replaces the progress dialog with dialog 2, filled from item and info. Real info adds the
	 * song title under the item title and a block of stream lines. Null or empty info leaves just
	 * the title. Artist, album and year are always blanked, and the scroll offset is reset.
	 */
	private void showTrackInfo (final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast;
					if (info != null && info != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// Example: item title Radio and song title Tune give Radio, then a blank
						// line, then Tune.
						trackInfoTitle = (info.getSongTitle().length() > 0)
							? (item.title + newline + newline + info.getSongTitle())
							: item.title;
						// A nonzero info.status reads as online. Each statistics line is a
						// formatted string resource, and the lines are joined with the platform
						// line separator.
						shoutcast =
							getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners,
									info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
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

	//endregion Track info

	//endregion Overriden methods

	//region Event handlers

	@Override
	public void onClick (View view) {
		// Dispatches the control-bar buttons. Play, pause and stop go to AudioService as intents.
		// Previous and next do too when the service holds this list; otherwise they only move this
		// list's cursor and redraw it.
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				// The service is given this list first, so the play intent's track index refers to
				// it. With no playlist, index 0 is sent.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getString(R.string.Audio460635_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else {
					// When this list is not playing, the selection moves without starting
					// playback; with no list at all, a toast explains why nothing happened.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. setShuffleMode applies the mode
				// to both lists, stores it and shows the toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String toastMessage;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, toastMessage);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String toastMessage;
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Any other value returns
				// without changing the mode.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;
				default:
					return;
				}
				setRepeatMode(repeatMode, toastMessage);
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int index) {
		// Each entry's item id is the row index and its group id is the action;
		// onContextItemSelected reads both back. The groups are 6 track info, 1 ringtone (only
		// with telephony), 2 notification sound, 3 alarm sound and 4 share. Nothing is added for
		// an invalid index.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(4, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick (int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getString(R.string.Audio460635_activity_title);
	}

	//endregion Event handlers

	//region Overridden methods (again)


	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Share is pinned as an action with its icon, or removed when disabled. The refresh item
		// is kept only when needRefreshAction is set, and a spinner requested before the menu
		// existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Each time the menu opens, the submenu entry that matches the current shuffle and repeat
		// modes is checked. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				shuffleMenuItem = submenu.findItem(id);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				repeatMenuItem = submenu.findItem(id);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// The item id is the track index and the group id is the action. Id -1 and unknown groups
		// go to the base class. Every handled group returns true, even when a precondition fails
		// and nothing happens.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Sound groups need WRITE_SETTINGS first. If writing is already allowed, the flow goes
		// straight to the storage permission. Otherwise it detours through the system settings
		// screen and continues in onActivityResult.
		if (groupId == 1) {
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
		} else if (groupId == 2) {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
		} else if (groupId == 3) {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
		} else if (groupId == 4) {
			if (contextShareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// describeTrack always runs its text through R.string.listening_to, so
						// this fallback applies only when that formatted result is empty.
						String shareText = describeTrack(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(
								R.string.listening_to, AppTheme.getAppName(
									this, themeIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
						show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
		} else if (groupId == 6) {
			// Track info stores the item and shows the progress dialog; onPrepareDialog then
			// starts the fetch.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
		} else if (groupId == 11) {
			// Download the track, then play it.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each of the two PendingIntents gets its own request code from IdGenerator.
					// PendingIntent.getService returns an existing PendingIntent when both the
					// request code and an equal intent match.
					int requestCode = IdGenerator.next();
					Playlist list = playlist;
					String title = audioItem.title;
					// The play intent carries the track index, the playlist id, the manager's
					// prefs name, the title and a PendingIntent that reloads the saved playlist
					// file. It is wrapped so that it can be fired once the download completes.
					Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
						null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					if (list != null) {
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
							list.playlistId);
					}
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
						Audio460635_PlaylistManager.getPrefsName());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
					}
					Intent loadIntent = Audio460635_PlaylistManager.createLoadIntent(this,
						"Audio460635_playlist.json");
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay != null) {
						// With the cache service bound, the download is requested directly.
						// Otherwise a DOWNLOAD intent starts AudioCacheService with the same
						// autoplay PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingPlay);
						} else {
							Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY",
								true);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
								pendingPlay);
							startService(intent);
						}
						eventName();
						getString(R.string.Audio460635_activity_title);
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (groupId == 12) {
			// Queues a download without playing it. Live streams and items that are not
			// downloadable are skipped.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
							audioItem.uri);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY",
							false);
						startService(intent);
					} else {
						cacheService.queueDownload(audioItem.uri);
					}
				}
			}
		} else if (groupId == 13) {
			// Cancelling needs a bound cache service; without one nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
		} else if (groupId == 14 || groupId == 15) {
			// Groups 14 and 15 both start the selected track.
			playTrack(index);
			eventName();
			getString(R.string.Audio460635_activity_title);
		} else if (groupId == 16) {
			// Pause and stop act only when the row is the current track of the list the service
			// holds. Autoplay is switched off first.
			if (audioService != null && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		} else if (groupId == 17) {
			if (audioService != null && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		} else if (groupId == 18) {
			// Restart the track from the beginning.
			if (audioService != null && playlist != null) {
				// For the service's current track, the service seeks to 0. The cached size for the
				// track's URI is reset in both branches, and the list is redrawn only if either
				// branch ran.
				boolean posted = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
					}
					posted = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(index), 0);
					posted = true;
				}
				if (posted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (groupId == 19) {
			// Deletes the cached copy, through the bound service or, when unbound, through a
			// DELETE intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
							audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCache(audioItem.uri);
					}
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// handled is not set for the two shuffle items, or for the repeat items when playlist is
		// null, so the base class also sees those.
		int id = item.getItemId();
		boolean handled = false;
		// Refresh saves the scroll position first, because the EXPANDED reply goes through
		// refreshPlaylistView, which restores the saved position.
		if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			eventName();
			getString(R.string.Audio460635_activity_title);
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent;
				intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffle, null);
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffle, null);
		} else if (id == R.id.share) {
			// Share text is tried in this order: the service's now-playing text (when prepared and
			// not the no-track string) plus a remote item's URI; then describeTrack of this list's
			// current item; then the listening-to text with the app name.
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				shareText = audioService.getNowPlayingText();
				if (shareText != null && shareText.length() > 0 &&
					!shareText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, shareText);
				} else {
					shareText = "";
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " " + current.uri;
					} else {
						shareText += current.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppTheme.getAppName(
					this, themeIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;
		// Dialog 2 inflates the track-info layout once and keeps it in trackInfoView for
		// onPrepareDialog. OK or cancel clears showingTrackInfo, so the dialog is not refilled
		// after a restart.
		if (id == 2) {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick (DialogInterface dialog,
				int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel (DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
		} else if (id == 3) {
			// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
			// fetch task and forgets the pending item.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel (DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If writing is now
		// allowed, the saved group and track index go on to the storage-permission step; otherwise
		// the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Request storage permission
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
												String[] permissions,
												int[] grantResults) {
		// The request code is the menu group (1, 2 or 3), which maps to setAsSound types 1, 2 and
		// 4. A denial does nothing, and the pending pair is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		// Only expandable lists are revisited. A list the manager left EXPANDED is expanded again.
		// A SAVED list is reloaded, accepting a file up to 86,400,000 ms (24 × 60 × 60 × 1000, one
		// day) old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio460635_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Refresh the playlist
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume () {
		super.onResume();
	}

	@Override
	public void onPause () {
		super.onPause();

		// Stores the first fully visible row, together with the list's player state and current
		// track.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDestroy () {
		// Cancels any track-info fetch and drops the service reference; unbinding already happened
		// in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState (Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the dialog is shown. Otherwise the key is
		// not written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart () {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together, once. serviceBinding is set first, so a second onStart
		// before the connection arrives does not bind again. BIND_AUTO_CREATE creates each service
		// if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations and unregistrations pair up.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with the service; until it connects, this shows the idle
		// state.
		updateControls();
	}

	@Override
	public void onStop () {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio460635_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both connections are unbound together because onStart binds them together; this also
		// covers a bind still in progress.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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
		// With seekBar null, progressUpdater's next tick does nothing, which ends its chain. Both
		// views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	//endregion Overridden methods (again)

	//region Timers/Alarms

	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// BlinkTimer runs this while started, and each run toggles the elapsed time between
			// visible and invisible. resetBlink stops it and leaves the view visible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//endregion Timers/Alarms

	//region Service connections

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to AudioService, get the service instance from the binder
			ServiceBinder audioBinder = (ServiceBinder)binder;
			audioService = (AudioService)audioBinder.serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the lists are reconciled, so they show the
			// service's state at once.
			updateControls();
			if (audioService != null && isPlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			// A service with no tracks takes this list. A service already on the same list keeps
			// its own copy, which this activity and its adapter then share, so index changes on
			// either side are seen by both.
			if (playlist != null && audioService != null) {
				Playlist curList = audioService.getPlaylist();
				if (curList == null || curList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(curList)) {
					playlist = curList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(curList);
					}
				}
				// Auto-play starts only when the service is stopped, or paused on another list, so
				// it never replaces this list's paused track. The request is used up either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to AudioCacheService, get the service instance from the binder
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;
			// switchCache and mergeAndDelete run before the sync task starts, so the task reads
			// the cache as those calls leave it.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460635_cache.dat");
			// A new sync task is started on each connection; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio460635.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingMetadata = null;
		}
	};

	//endregion Service connections

	//region Utility methods

	/**
	 * Updates upper and lower control panels.
	 *
	 */
	private void updateControls() {
		// Finds the seek bar again on each call. If the service is missing or on another list,
		// everything resets to zero with the no-track title. Otherwise the bar is enabled, sized
		// to the duration and positioned, and while playing, progressUpdater is scheduled one
		// second out.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null ||
				!isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached or the
					// status is null or the no-track text, so an error message set by the receiver
					// stays on screen.
					if (trackTitleView == null || (statusText == null ||
						statusText.equals(getString(R.string.no_track)))) {
						statusText = audioService.getNowPlayingText();
						setTrackTitle(statusText);
					}
					int time;
					time = audioService.getCurrentPosition();
					// -1 from the service means there is no position yet, and the display falls
					// back to zero.
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					time = audioService.getDuration();
					setTotalTime(time != -1
						? TimeFormatter.format(time)
						: "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call. Only user drags seek, and only when
				// the service holds this list; the elapsed time follows the thumb even when
				// nothing is sought.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService == null) {
								// Ignore it.
							} else {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void startRefreshProgress() {
		// Expands the refresh item's action view as the progress spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// Started once the menu item exists.
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int time;
			// Reschedules itself every 1000 ms while the service plays. The chain ends when
			// playback stops or when audioService or seekBar is null.
			if (audioService == null) {
				// Do nothing.
			} else if (seekBar == null) {
				// Do nothing.
			} else {
				time = audioService.getCurrentPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				} else {
					seekBar.setProgress(time);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}

	};
	/**
	 * URI of the last stream whose info query returned empty metadata. It is written from the
	 * fetch callback, hence volatile, and saved in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be open. It is saved so that onPrepareDialog refills the
	 * dialog after a restart.
	 */
	boolean showingTrackInfo;

	/**
	 * The running fetch, or null. showTrackInfo, cancelling dialog 3 and onDestroy clear it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The item whose info is being fetched. It is Parcelable, so onSaveInstanceState can store it.
	 */
	AudioItem pendingTrackItem;

	private View trackInfoView;

	/**
	 * Text for the sections of dialog 2; a null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private void playTrack(final int index) {
		// The list's cursor moves first, so the adapter and the service agree on the index. The
		// item comes from the adapter; if there is no item or no service, nothing is played.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so updateControls finds the title view again and, seeing it null, reloads
			// the title from the service.
			trackTitleView = null;
			// If the connection has been lost, the same play intent also binds again, and
			// onServiceConnected refreshes the controls. Otherwise the controls are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
	private void setTrackTitle(String text) {
		// statusText is updated even when the title view cannot be found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void updatePlayButtons(boolean playing) {
		// Example: the service reports playing but holds another list, so playing becomes false;
		// play is shown and pause is hidden.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetBlink() {
		// Does nothing until timeCurrentView has been looked up.
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void applyThemeColors(int defaultColor) {
		// White means the toolbar theme decides: the tint becomes its text color when the
		// attribute resolves to a nonzero id, and otherwise the previous tint stays. Any other
		// color is used as given. The indicator color is the theme's secondary color derived from
		// the tint, or the tint itself when there is no toolbar theme.
		if (defaultColor == Color.WHITE) {
			int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				this.tintColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, styleResId));
			}
		} else {
			this.tintColor = defaultColor;
		}
		this.indicatorColor = this.tintColor;
		int i = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (i != 0) {
			this.indicatorColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, i), this.tintColor);
		}
		// Play, pause, previous, next and both time views use the tint. The shuffle and repeat
		// indicators use indicatorColor, and updateShuffleIndicator and updateRepeatIndicator
		// later set their colors per mode.
		ImageView view;
		view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.tintColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.tintColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.tintColor);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL resets the plain shuffle icon in indicatorColor. SHUFFLE keeps the current
		// icon and uses the full tint, so the two states differ in color.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = tintColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// OFF shows the repeat icon in indicatorColor. ONE_TRACK shows the repeat-one icon,
			// and ALL_TRACKS the repeat icon, both ending with the tint.
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = tintColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = tintColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, so callers tell them apart by the which argument.
		// Dismissing the dialog with back goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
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

	//region Audio index

	private boolean isPlayingPlaylist() {
		// True only when the service is bound, this activity has a list, and
		// Playlist.isSamePlaylist finds the service's list to be the same one.
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	//endregion Audio index

	//region Music info

	/**
	 * Builds the share text for a track from its title and tag info.
	 *
	 * @return text describing the track; for streams the URL is appended.
	 */
	private String describeTrack(AudioItem item) {
		// Example: title Song, artist Band, album Live on a local file gives Song (Band, Live). A
		// remote item adds a space and its URI. With no title, the URI alone is used; with a null
		// item, the text is empty. The result is still passed through R.string.listening_to.
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveInfo = false;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					haveInfo = true;
				}
				if (haveInfo) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					// Use the URL.
					if (title.length() > 0) {
						shareText = title + " ";
					} else {
						shareText = title;
					}
					shareText += item.uri;
				} else {
					shareText = title;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	private boolean isNewHtml(String uri) {
		// A null URI counts as not new, so onPrepareDialog never queries it.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	//endregion Music info

	//region Manifest permissions

	private void savePlaylist() {
		// The list is handed to the manager through its static setCurrentPlaylist before the SAVE
		// intent starts it; the intent itself names only the JSON file.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.action.SAVE",
			null, Audio460635.this, Audio460635_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460635_playlist.json");
		Audio460635_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The loaded list is read back from Audio460635_PlaylistManager.getCurrentPlaylist() when
		// PLAYLIST_LOADED arrives. A PLAYLIST_NOT_LOADED reply makes the receiver call
		// expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.action.LOAD",
			null, Audio460635.this, Audio460635_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460635_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void requestStoragePermission(final int type, int index) {
		// The group and track index are stored first, because the dialog callbacks and
		// onRequestPermissionsResult get them back only from these fields.
		pendingRequestCode = type;
		pendingRingtoneType = index;
		if (ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.
			PERMISSION_GRANTED) {
			// After an earlier denial, a rationale dialog asks first. OK requests the permission,
			// with the group as the request code; the other button or dismissal clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The user previously denied the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick (DialogInterface dialog,
													int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request storage permission
									ActivityCompat.requestPermissions(Audio460635.this,
										new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel (DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			} else {
				// Request storage permission
				ActivityCompat.requestPermissions(Audio460635.this,
					new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
			}
		} else {
			// When the permission is already granted, the sound is set at once, mapping groups 1,
			// 2 and 3 to sound types 1, 2 and 4.
			switch (type) {
				case 1:
					setAsSound(pendingRingtoneType, 1);
					break;
				case 2:
					setAsSound(pendingRingtoneType, 2);
					break;
				case 3:
					setAsSound(pendingRingtoneType, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private boolean canWriteSettings() {
		// Below Android M (API 23) Settings.System.canWrite does not exist, so the check is
		// skipped and the result is true.
		boolean hasSystemWritePermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasSystemWritePermission = Settings.System.canWrite(this);
		}
		return hasSystemWritePermission;
	}

	private void requestWriteSettingsPermission(final int type, int index) {
		pendingRequestCode = type;
		pendingRingtoneType = index;
		// Explains the need first. On OK, the system write-settings screen opens for this package
		// with request code 50, which onActivityResult checks; any other choice clears the
		// request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick (DialogInterface dialog,
											int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent;
							intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel (DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	private void setAsSound(final int index, int type) {
		// Checks run in order: external storage mounted, a list present, a valid index, not a live
		// stream, and telephony present when a ringtone (type 1) is requested. Each failure shows
		// its own toast. On success, SetRingtoneService receives the item, the playlist folder and
		// the type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!(hasTelephony()) &&
							type == 1) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio460635.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the
		// device has no phone.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String soundTypeName(int type) {
		int resId;
		// Only 1, 2 and 4 are valid types; any other value throws IllegalArgumentException.
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	//endregion Manifest permissions

	//region Playlist actions

	private void expandPlaylist() {
		// The manager is first given a named list, built here without adding tracks, that carries
		// this screen's modes and owner. The intent then passes the resource array ids and the
		// file name, and asks for a save after expansion. The spinner starts at once and stops on
		// PLAYLIST_EXPANDED or ERROR_EXPANDING.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460635.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio460635_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio460635/playlist_77";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio460635_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio460635_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio460635_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio460635_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio460635_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460635_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created on first use, with this activity as context, click listener
			// and context-menu listener; later calls only swap its list.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio460635));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The scroll position comes from the preference that saveListPosition writes.
			restoreListPosition();
			if (playlist != null && audioService != null) {
				// Follows the same auto-play rule as onServiceConnected, so whichever of list
				// arrival and service connection comes last starts the track. cantStart is true
				// when the service already holds this list, so a track paused on it is not
				// restarted.
				if (autoPlayTrack >= 0) {
					boolean cantStart = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !cantStart)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					resumePending = false;
				} else {
					if (resumePending) {
						boolean cantStart = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() ||
							(audioService.isPaused() && !cantStart)) {
							playTrack(0);
						}
						resumePending = false;
					}
				}
			}
		}
	}

	//endregion Playlist actions

	//region Preferences

	/**
	 * Carries the service's current track and state over to a newly loaded playlist.
	 */
	private void applyPlaylistState (Playlist list) {
		// Both callers in this class assign list to the playlist field first, so
		// current.matches(playlist) compares the service's list with the new one. If they neither
		// match nor are the same list, the service is left alone.
		if (audioService != null && list != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(list)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service
					// reports as current. Otherwise that item is looked up in the new list, first
					// by identity and then by URI. Example: the service plays the URI found at row
					// 2 of the new list, so row 2 becomes current.
					int index = current.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a list, whether or not the
				// lists match.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// This list is shuffled first. The service's list is shuffled only when its order differs
		// from this list's, so a list both sides share is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current;
		if (audioService != null) {
			current = audioService.getPlaylist();
		} else {
			current = null;
		}
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !current.hasSameOrder(playlist))) {
				current.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The shuffle mode is stored under PLAYLIST_MODE. commit writes synchronously, before the
		// toast is shown.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
		// The service gets repeat through its own setRepeatMode, while the local list's field is
		// set directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		// Reads the stored enum name, with the default as fallback. A stored name that is not a
		// constant makes valueOf throw IllegalArgumentException. The result is null only when
		// getPrefs returns null.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String name = prefs.getString("PLAYLIST_MODE", defaultValue);
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String name = prefs.getString("REPEAT_MODE", defaultValue);
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}
	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins. The list, the service and finally SEQUENTIAL are consulted,
		// in that order, only when loadShuffleMode returns null.
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	private void restoreListPosition () {
		// Uses the activity's own preferences from getPreferences, separate from getPrefs' named
		// file; row 0 is used if nothing has been saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	private void saveListPosition () {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example when the list is empty or a single row
			// is taller than the view; 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	//endregion Preferences

	//region Miscellaneous

	private static boolean isStorageMounted() {
		// Only the fully mounted state counts, so read-only media fails the check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String eventName () {
		// Always returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	//endregion Miscellaneous
}
