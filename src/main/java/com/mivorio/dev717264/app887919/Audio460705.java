/*
 * Shows a playlist of audio tracks built from resource arrays and mirrors the player's state in
 * on-screen controls and list rows. In onStart the activity binds a player service and a cache
 * service and registers three local broadcast receivers; onStop undoes all of this. A list from
 * the resource arrays is either built directly in onCreate or passed through a playlist manager
 * service, which loads, expands or saves it and reports back by broadcast. Each list the activity
 * adopts is handed to the player service through syncServicePlaylist. Player broadcasts, a
 * one-second position poll and a blink timer keep the seek bar, time labels, title and play/pause
 * buttons current. Context menu rows route through a two-step permission flow to set tones, or
 * start sharing, track-info dialogs and cache operations.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio460705 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean initialized = true;
	/**
	 * Static, so every instance of this screen consults the same gate in shouldShowAds.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * -1 means not yet resolved; onCreate fills it from AppTheme, and the share fallbacks pass it
	 * to AppTheme.getAppName.
	 */
	int themeId = -1;
	/**
	 * pendingType and pendingPosition carry a tone request across the permission dialogs and
	 * system screens: type 1 is ringtone, 2 notification, 3 alarm; the position is the playlist
	 * row. -1 in either means nothing is pending, and every outcome of the flow resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private int controlsColor;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
	 * "StatusText", and several paths compare it with the no_track string before overwriting it.
	 */
	private String currentTitle;
	/**
	 * One Toast is reused so a quick series of mode toggles replaces the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colours are replaced in applyTheme; dimColor is derived from tintColor there, so
	 * applyTheme must run before either is meaningful.
	 */
	private int tintColor = -536870913;
	private int dimColor = -536870913;
	/**
	 * serviceBound is set when the player connection arrives, bindRequested as soon as binding is
	 * asked for; onStart checks both so it never binds twice, and onStop unbinds if either is set,
	 * even when the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flips on each blink tick so the current-time label alternates between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread where dialogs may be
	 * shown and removed.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog (id 2) shows; onSaveInstanceState
	 * stores them and onCreate reads them back, so an open dialog survives recreation with the
	 * same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); saved as a parcelable so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewHtml; when they are equal, onPrepareDialog shows
	 * empty metadata instead of starting a stream query.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list must go through the playlist manager; it decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the refresh menu action whose expanded view serves as the busy indicator;
	 * progressPending remembers a start request made before the options menu existed.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * Whether the refresh action stays in the menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be on screen; onPrepareDialog fills that dialog
	 * only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the RecyclerView; it may be the same instance the player service holds
	 * when playerConnection adopts the service's list.
	 */
	private Playlist currentPlaylist;
	private PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * refreshList or the player connection first has both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Reconciles the cache service's record for every playlist item with the files on disk and,
	 * when the player is bound, with the live playback state. It runs off the main thread and
	 * returns whether any record changed, so the list is redrawn only then. The activity field
	 * must be set before execute, as the cache connection does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio460705 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean needUpdate = false;
			// Nothing is checked unless both the playlist and the bound cache service exist; the
			// task then returns false.
			if (playlist != null && activity.cacheService != null) {
				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the player plays another list, every item is compared against an empty
					// item, so no row counts as the current track.
					boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (isCurrentPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int count = activity.currentPlaylist.size();
					// Cancellation is checked once per item so the cancel(true) from onStop stops
					// the loop before the next row.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.hasCacheItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A record marked downloaded whose file is gone, or any downloaded
								// record while caching is disabled, loses its downloaded flag;
								// with caching off, every downloaded item in the list is unmarked
								// this way.
								if (cacheItem.downloaded) {
									if (!(allowCaching && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(key, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								// The state read here comes from the record fetched before the
								// updates above.
								CacheItem.CacheState state = cacheItem.state;
								// With auto download enabled, queued items go to the download
								// queue, except live streams and items that are not downloadable.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}
							// The current track's record is rewritten from the live player:
							// playing and streaming gives STREAMING, playing alone gives PLAYING,
							// paused gives PAUSED; when the player is neither playing nor paused,
							// continue leaves the record alone and does not mark a change.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (activity.audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
								}
								activity.cacheService.setItemStatus(key, state);
								needUpdate = true;
							}
						}
					}
				} else {
					int count = activity.currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.hasCacheItem(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
										// Downloaded record with its file still present and
										// caching allowed: nothing to change.
										continue;
									}
									activity.cacheService.setItemDownloaded(key, false);
								} else {
									// Records that are neither downloaded nor in the DOWNLOADED
									// state are left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								needUpdate = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The boolean is boxed because the task's result type is Object; onPostExecute unboxes
			// it.
			return needUpdate;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean)result;
			// Runs on the main thread; the list is redrawn only for a task that was not cancelled
			// and found at least one change.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Each tick toggles the visibility of the current-time label, so the time flashes while
	 * paused. The Paused broadcast and the connection callbacks start the timer; stopBlink stops
	 * it and forces the label visible so it is never left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Handles the player service's local broadcasts; every one is ignored unless the service is
	 * playing this activity's list, so another list's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The extra must hold the name of a PlaybackState constant; valueOf throws for any
				// other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing: title from the service, pause button shown, blink stopped and
					// progress reset to 0:00 before the new track reports positions.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears the seekBar field, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						// The title is blanked on stop unless it already shows the no_track text.
						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateControls also reads duration and position and restarts the
						// one-second position poll.
						updateControls();
						updatePlayButtons(true);
						stopBlink();
						break;
					case Paused:
						// Paused: play button visible again, and the blink timer makes the frozen
						// time flash.
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the list's per-row indicators follow
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra, 0 when absent, drives both the seek bar and the
					// formatted current-time label.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; when the service has stopped, a title
				// other than no_track is blanked instead of showing stale text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results. The list itself travels through
	 * Audio460705_PlaylistManager's static last-playlist slot, not inside the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying stays true when the service exists and either holds no list or holds
				// one with the same identity as the current list; it is false when the service is
				// absent or plays a different list.
				boolean wasPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					wasPlaying = false;
				}
				// Modes are read before the list is replaced so the repeat and shuffle choice
				// carry over to the loaded list instead of whatever was stored in it.
				Playlist.RepeatMode mode = currentRepeatMode();
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				Playlist playlist = Audio460705_PlaylistManager.getLastPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = mode;
					currentPlaylist.shuffleMode = shuffle;
					// The service sync runs before refreshList so any current index taken from the
					// service is in place when rows are drawn.
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					// Saving straight after a load writes the list back with the modes just
					// applied.
					requestSave();
					if (wasPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updateControls();
					// The blink timer is restarted when the service is paused on this list.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was found, so the list is expanded from the resource arrays
				// instead; requestExpand also starts the busy indicator.
				requestExpand();
			} else if ("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as a load, but without a save here, since the expand request
				// already asks the manager to save after expanding; the busy indicator stops even
				// when no list came back.
				boolean wasPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
					wasPlaying = false;
				}
				Playlist.RepeatMode mode = currentRepeatMode();
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				Playlist playlist = Audio460705_PlaylistManager.getLastPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = mode;
					currentPlaylist.shuffleMode = shuffle;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				stopProgress();
			} else if (!"com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * On connection the cache service switches to the shared "audio_cache.dat" store and merges
	 * in, then deletes, this screen's own store; a new sync task then checks every row against
	 * that merged data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460705_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460705.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Polls the player's position once a second and reposts itself only while the service reports
	 * playing, so polling ends after a pause or stop until updateControls posts it again; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}

		}
	};

	/**
	 * The refresh action's expanded view is the busy indicator; before the options menu exists,
	 * refreshItem is null, so the request is remembered in progressPending and onCreateOptionsMenu
	 * starts it.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the indicator if the action exists and always clears the pending flag, so a later
	 * menu creation will not restart it.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Once the player connects, controls are refreshed and the blink resumes if this list is
	 * paused. Then the lists are reconciled: if the service holds a non-empty list with the same
	 * identity, the activity adopts the service's instance so both share index and order; if the
	 * service holds none or an empty one, it receives this list without autoplay; a different list
	 * is left alone. Last, a pending autoplay row is played once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(playlist)) {
						currentPlaylist = playlist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					// The requested row plays only if the service is stopped, or paused on another
					// list, so an ongoing playback of this list is not restarted.
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The icons are redrawn here because the repeat and shuffle fallbacks can now read
			// from the service.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Hands the given playlist to the player service, keeping the service's current track if it plays the same list
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist playlistInService = audioService.getPlaylist();
			if (playlistInService != null) {
				// When the service already holds a list that matches the current one, index
				// reconciliation is skipped and only the player state and handover below apply.
				Playlist.prepare();
				if (!playlistInService.matches(currentPlaylist)) {
					// A service list of another identity is left untouched: the method returns
					// before setPlaylist.
					if (!playlistInService.isSamePlaylist(playlist)) {
						return;
					}
					// If the service list's own index is -1 or does not point at the service's
					// current item, the item is searched in the new list, first as an item and
					// then by uri; for example, a current item that moved from row 3 to row 5 in a
					// reloaded list yields index 5.
					int currentTrack = playlistInService.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(playlistInService.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = playlist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = playlist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1, or any index outside the list, leaves the new list's current
					// index unchanged.
					if (playlist.isValidIndex(currentTrack)) {
						playlist.setCurrentIndex(currentTrack);
					}
				}
				// The player's state is copied into the list so saveListState can store it with
				// the list.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False for a missing cache service or a null or empty name; otherwise true only if a file
		// exists at the path the cache service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The stored preference wins whenever the preferences object exists, because getString falls
	 * back to OFF rather than null; for example, with nothing stored the result is OFF even if the
	 * list says ALL_TRACKS. The list, the service and OFF are consulted only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as the repeat mode: stored preference first, with SEQUENTIAL as the stored
	 * default, and the list, service or SEQUENTIAL only without preferences.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A private file shared by the mode keys; it is separate from the activity-level preferences
	 * that saveListState uses for the list position.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws if the stored string is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = prefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}
		return mode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = prefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		return mode;
	}

	/**
	 * SEQUENTIAL draws the shuffle icon dimmed; SHUFFLE keeps the current drawable and tints it
	 * with the full colour; any other mode falls back to the dimmed icon and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				case SHUFFLE:
					color = tintColor;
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
	 * Shuffles the activity's list first, then the service's list only when its order differs from
	 * the one just produced, which avoids a second shuffle when both hold the same instance. The
	 * mode is stored with commit, a synchronous write, and a toast appears only for a non-empty
	 * message, so the menu paths passing null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playlist;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
				playlist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = prefs();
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

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full colour,
	 * ALL_TRACKS the plain icon in full colour; other modes get the dimmed plain icon and return
	 * early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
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
					view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, then the activity's list, icon and preference; unlike shuffle,
	 * nothing is reordered.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = prefs();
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

	private void showToast(String message) {
		// Null or empty messages are dropped; otherwise the single cached Toast gets the new text
		// and is shown again.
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
		return getString(R.string.Audio460705_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The decision is left to the shared static gate.
		return adGate.isAllowed(this, "none");
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// The banner is reloaded into the same content layout that onCreate fills.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, passing the maximum accepted age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.action.LOAD", null, this, Audio460705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460705_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a list shell with name, source, modes and owner class, and puts it in the manager's
	 * static slot before starting the service. The intent carries the ids of the four track
	 * resource arrays and asks for a save after expanding. The busy indicator started here stops
	 * on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
	 */
	private void requestExpand() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460705_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460705/playlist_143";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio460705_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460705_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460705_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460705_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460705_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460705_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/**
	 * The manager reads the list from its static slot, so the slot must be filled before
	 * startService; the file name matches the one used for loading.
	 */
	private void requestSave() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.action.SAVE", null, this, Audio460705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460705_playlist.json");
		Audio460705_PlaylistManager.setLastPlaylist(currentPlaylist);
		startService(intent);
	}

	@Override
	protected final void applyColors(int controlsColor, int toolbarTextColor) {
		// -1 keeps the current background colour of the controls; the toolbar text colour is
		// always passed on to applyTheme.
		if (controlsColor != -1) {
			this.controlsColor = controlsColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsColor);
			}
		}
		applyTheme(toolbarTextColor);
	}

	/**
	 * A colour of -1 means derive the tint from the toolbar theme's text colour; without a toolbar
	 * theme attribute the previous tintColor stays. dimColor is the theme's secondary colour for
	 * that tint, or the tint itself when there is no toolbar theme. Shuffle and repeat are dimmed
	 * here whatever their mode; updateShuffleIcon and updateRepeatIcon recolour them later.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		dimColor = tintColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
	}

	/**
	 * The adapter is created on the first call and reused afterwards with the new list; the saved
	 * scroll position is then restored. Autoplay is attempted only once both the list and the
	 * service exist, so when the service is not yet bound autoPlayTrack is kept for the player
	 * connection to consume.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio460705));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		if (currentPlaylist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			// Same rule as in the player connection: play only when the service is stopped, or
			// paused on another list.
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (!autoPlayFirst) {
			return;
		} else {
			boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(0);
			}
		}
		autoPlayFirst = false;
	}

	/**
	 * Stores the first fully visible row, plus the list's player state and current index, in the
	 * activity's own preferences; it is called from onPause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// When no row is fully visible, 0 is stored instead.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored row, or to row 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The gate for most UI updates: true only when the service exists and holds a list with the
	 * same identity as the current one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The group id encodes the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share) and the item id carries the row, which onContextItemSelected decodes. The
	 * ringtone entry appears only on devices with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on a row no longer bound to data, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getString(R.string.Audio460705_activity_title);
	}

	private static String eventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * The control bar is inflated from its stub before any control lookups, listeners are
	 * attached, and saved state is restored. Then the list source is chosen: the manager path for
	 * an expandable list, or a direct build from the resource arrays. Theme colours are applied
	 * last, once every view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460705_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// inflate from layout
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden and the later control lookups find
			// no views, which every caller tolerates.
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
		ImageButton rewindButton = (ImageButton)findViewById(R.id.prev);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(this);
		}
		ImageButton forwardButton = (ImageButton)findViewById(R.id.next);
		if (forwardButton != null) {
			forwardButton.setOnClickListener(this);
		}
		ImageButton tempButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}
		tempButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}
		boolean getTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info fetch was running, which later forces a fresh
			// load below.
			if (pendingItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay row is read only on a fresh launch, so recreation after a rotation does not
		// play it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is not already loading, an expandable list is requested from its saved
		// copy with a one-day maximum age (86,400,000 ms), or 0 when track info is being shown or
		// fetched; a plain list is built synchronously from the four resource arrays and shown at
		// once.
		if (!Audio460705_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460705_track_types, R.array.Audio460705_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || getTrackInfo) {
					maxAgeMillis = 0;
				}
				requestLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460705/playlist_143";
				expander = expander.addTracks(this, R.array.Audio460705_track_files, R.array.Audio460705_track_titles, R.array.Audio460705_track_descriptions, R.array.Audio460705_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();
				refreshList();
			}
		} else {
			// A load is already running and its result will arrive by broadcast; only a fresh
			// launch recomputes the expandable flag, and a running expansion shows the busy
			// indicator.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460705_track_types, R.array.Audio460705_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio460705_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	/**
	 * The running info task is cancelled and references are dropped before the superclass
	 * teardown; the blink timer is stopped so it no longer touches the label.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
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
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the current list to the service first, then asks it to play the list's
			// current index, or 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getString(R.string.Audio460705_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous track; otherwise only
				// the displayed list's index moves and rows are redrawn, with no playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = currentRepeatMode();
				switch (repeat) {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned as an always-visible action with its own icon, or removed when share is
		// disabled.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action is kept only when needRefresh is set; capturing it here lets a
		// progress request made earlier start now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Marks the submenu entries that match the effective modes each time the menu opens; repeat
	 * defaults to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = currentRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkItem = subMenu.findItem(checkId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh stores the scroll position first, then re-expands the list from the
			// resources.
			case R.id.refresh:
				saveListState();
				requestExpand();
				eventName();
				getString(R.string.Audio460705_activity_title);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text plus the uri for remote
				// items when the service is prepared, otherwise from the list's current item; if
				// both yield nothing, it names the app.
				String sharedText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += item1.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					sharedText = nowPlayingText(currentPlaylist.getCurrentItem());
				}
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(sendIntent);
				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass result is returned after
			// the mode changes.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				// Repeat entries count as handled only when a list exists; otherwise they also
				// fall through to the superclass.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String newHtml) {
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so it is not
			// reopened after recreation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Dialog 3 is the indeterminate wait while info is fetched; cancelling it cancels the
			// task and removes the dialog so the next request builds a fresh one.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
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
				// The info dialog is filled only while showingTrackInfo is set; every optional
				// section below, with its heading, line and text, is hidden when its value is null
				// or empty.
				if (trackInfoView == null || !showingTrackInfo) {
					return;
				} else {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}
					{
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistHolder = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistHolder != null) {
								artistHolder.setText(trackInfoArtist);
								artistHolder.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistHolder != null) {
								artistHolder.setVisibility(View.GONE);
							}
						}
					}
					{
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumHolder = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumHolder != null) {
								albumHolder.setText(trackInfoAlbum);
								albumHolder.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumHolder != null) {
								albumHolder.setVisibility(View.GONE);
							}
						}
					}
					{
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearHolder = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearHolder != null) {
								yearHolder.setText(trackInfoYear);
								yearHolder.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearHolder != null) {
								yearHolder.setVisibility(View.GONE);
							}
						}
					}
					{
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastHolder = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastHolder != null) {
								shoutcastHolder.setText(trackInfoShoutcast);
								shoutcastHolder.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastHolder != null) {
								shoutcastHolder.setVisibility(View.GONE);
							}
						}
					}
					{
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionHolder = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionHolder != null) {
								descriptionHolder.setText(trackInfoDescription);
								descriptionHolder.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll offset is applied in a posted runnable so it runs
									// after the new text has been laid out.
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
							if (descriptionHolder != null) {
								descriptionHolder.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				// With no pending item the dialog is removed through a posted runnable rather than
				// directly inside the prepare callback.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}
				// Live streams are queried with a stream info task unless their uri equals
				// lastBadHtml, in which case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
					break;
				}
				pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				// Assets are read through a file descriptor opened from the list's folder joined
				// to the item uri; for example, folder "Audio460705/playlist_143" with uri "a.mp3"
				// opens "Audio460705/playlist_143/a.mp3". When no list exists that same default
				// folder is used.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String filePath = item.uri;
						String aFolder = currentPlaylist != null ? currentPlaylist.folder : "Audio460705/playlist_143";
						if (aFolder != null && !"".equals(aFolder)) {
							filePath = aFolder + "/" + filePath;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
					break;
				}
				// Any other item is queried remotely by its uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				break;
			default:
				break;
		}
	}

	/**
	 * Called from a task listener: fetch state is cleared at once, and the dialog work is posted
	 * to the main-thread handler. Metadata that is null, or the same object as
	 * TrackMetadata.empty(), gives only the item title and an empty stream section; otherwise the
	 * song title follows the item title after a blank line, and a five-line block lists status,
	 * listeners, peak, maximum and bitrate. Artist, album and year are always blanked, so those
	 * sections are hidden when the dialog opens.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if (info == null || info == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineString;
						if (info.status != 0) {
							onlineString = getString(R.string.metadata_status_online);
						} else {
							onlineString = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = onlineString + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		// The list position is saved every time the screen leaves the foreground, so it can be
		// restored after a process restart.
		super.onPause();
		saveListState();
		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag
		// again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate under exactly the same name, including
	 * "LastBad7Html"; the dialog's scroll offset is read live only while the dialog is shown,
	 * otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", currentTitle);
	}

	/**
	 * Both services are bound together and only once, guarded by bindRequested, and each receiver
	 * is registered only when its field is null, so repeated starts never double-register.
	 * updateControls shows the idle state until the player connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460705.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears the field. When this
	 * list is not the one playing, everything resets to an idle, disabled state. Otherwise a
	 * prepared player sets max, position and total time (-1 shows "0:00") and, while playing,
	 * starts the one-second poll.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when the view has not been
					// found yet or no real title is shown; playTrack clears titleView to force
					// this.
					if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeString = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags always update the time label, but the player seeks only when
						// it is playing this list.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Playing counts only for this list, and exactly one of the play and pause buttons is
		// visible at a time.
		playing = (playing && isPlayingThisPlaylist());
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

	/**
	 * The text is cached in currentTitle even when the view cannot be found, so it is still saved
	 * with the instance state.
	 */
	private void setTrackTitle(String title) {
		currentTitle = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Runs only once the time view has been found; it stops the timer and forces the label visible
	 * so a pause blink never leaves it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio460705_PlaylistManager.isSaving(this)) {
			requestSave();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both services were bound together in onStart, so both are unbound together here.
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
		// View references are dropped so the next updateControls and setTrackTitle look them up
		// again.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable list is re-expanded if the manager's stored
		// status is EXPANDED, or reloaded with a one-day maximum age if it is SAVED; any other
		// status triggers nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Audio460705_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				requestExpand();
			} else if (state == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				requestLoad(maxAgeMillis);
			}
		}
	}

	/**
	 * Checks run in order: mounted storage, a list, a valid item, not a live stream, and a phone
	 * for ringtones. Only then are the item, its folder and the tone type handed to
	 * SetRingtoneService, which reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsTone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (currentPlaylist != null) {
			AudioItem item = null;
			if (currentPlaylist.isValidIndex(position)) {
				item = currentPlaylist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Builds the shared text: for example title "T", artist "A", year "Y" gives "T (A, Y)", and
	 * album "B" alone gives "T (B)". Remote items get their uri appended after a space; an item
	 * with no title uses its uri alone. The result is always wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item) {
		String url = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			url = item.title;
			if (hasArtist || hasAlbum || hasYear) {
				url += " (";
				if (hasArtist) {
					url += artist;
					if (hasAlbum) {
						url += ", " + album;
					}
					if (hasYear) {
						url += ", " + year;
					}
				} else if (!hasAlbum) {
					if (hasYear) {
						url += year;
					}
				} else {
					url += album;
					if (hasYear) {
						url += ", " + year;
					}
				}
				url += ")";
			}
			if (item.isRemote()) {
				if (url.length() > 0) {
					url += " ";
				}
				url += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			url = item.uri;
		}
		return getString(R.string.listening_to, url);
	}

	private void playTrack(int position) {
		if (currentPlaylist != null) {
			// The list's index moves first, and the item comes from the adapter, so the adapter
			// must already exist.
			currentPlaylist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Clearing titleView makes the next updateControls take the title from the service.
			titleView = null;
			// Binding again with the play intent covers a service that is not currently bound; the
			// connection callback then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private String typeName(int type) {
		int resId;
		switch (type) {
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
				// Only the three RingtoneManager types are accepted; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request, then on OK opens the system write-settings screen for this
	 * package with request code 50, whose result arrives in onActivityResult; Cancel or dismissal
	 * clears the pending values.
	 */
	private void requestSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * The pending type (1, 2 or 3) doubles as the permission request code, matched in
	 * onRequestPermissionsResult. When storage permission is already granted, the tone is set at
	 * once and the pending values are cleared; otherwise an explanation dialog appears first when
	 * the platform asks for a rationale.
	 */
	private void requestStoragePermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460705.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio460705.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
			}
		} else {
			switch (type) {
				case 1:
					setAsTone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsTone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsTone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, the storage step runs only if writing settings is now allowed
		// and a request is still pending; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the tone types from requestStoragePermission; the row comes
		// from pendingPosition, and both pending values are reset whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built; -1 goes straight to the
		// superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// The tone groups take two steps: first write-settings access where the platform needs
			// it, then storage permission, then setAsTone.
			case 1:	// Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2:	// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3:	// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4:	// Share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String sharedText = nowPlayingText(audioItem);
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to, AppTheme.getAppName(this, this.themeId));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:	// Track Info
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Play after caching: the play intent is wrapped in a PendingIntent that the cache
			// service fires when the download completes, together with a PendingIntent that
			// reloads the saved list. Each PendingIntent gets a fresh request code from
			// IdGenerator so neither replaces the other. Without a bound cache service, the same
			// request goes out as a service intent.
			case 11:	// Play and stream
				if (currentPlaylist != null) {
					AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = item1.title;
						Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460705_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
						}
						Intent loadIntent = Audio460705_PlaylistManager.createLoadIntent(this, "Audio460705_playlist.json");
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent afterCacheIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (afterCacheIntent != null) {
							if (cacheService != null) {
								cacheService.download(item1.uri, false, true, afterCacheIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
								cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", afterCacheIntent);
								startService(cacheIntent);
							}
							eventName();
							getString(R.string.Audio460705_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download for downloadable, non-live items, directly when the cache service
			// is bound, otherwise through a service intent with autoplay off.
			case 12:	// Download to cache and stream
				if (currentPlaylist != null) {
					AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.queueDownload(item1.uri);
						}
					}
				}
				break;
			case 13:	// Cancel download
				if (currentPlaylist != null && cacheService != null) {
					AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				eventName();
				getString(R.string.Audio460705_activity_title);
				break;
			// Pause and stop act only when the row is the service's current track in this list.
			case 16:	// Pause
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:	// Stop
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Sets the row's cached size to 0 when the cache service is bound; if the row is the
			// current track, the player also seeks to 0, and the rows are redrawn whenever
			// anything changed.
			case 18:	// Unload cache
				if (audioService != null && currentPlaylist != null) {
					boolean stop = false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(currentPlaylist.getUri(position), 0);
						}
						stop = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(currentPlaylist.getUri(position), 0);
						stop = true;
					}
					if (stop) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the item's cached data, directly or through a service intent when the cache
			// service is not bound.
			case 19:	// Delete cache
				if (currentPlaylist != null) {
					AudioItem item1 = currentPlaylist.getItem(position);
					if (item1 != null) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
							startService(cacheIntent);
						} else {
							cacheService.deleteCache(item1.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports true, even when its checks led to no action.
		return true;
	}

}
