/*
 * Shows one playlist of tracks in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and cached files. The playlist is either built
 * straight from resource arrays in onCreate or, when those arrays mark it as expandable, loaded,
 * expanded and saved by Audio460747_PlaylistManager, which answers with local broadcasts handled
 * by PlaylistManagerReceiver. onStart binds both services and registers the local receivers, and
 * onStop undoes all of this and saves the playlist. When the audio service connects, the activity
 * and the service agree on one shared Playlist object, then start any pending auto-play. Row
 * context menus pass the row position as the item id and the action as the group id, leading to
 * sound setting, sharing, downloads, playback control or an asynchronous track info dialog.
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
 * A simple audio player.
 */
public class Audio460747 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	/** Flag set to true if the activity is "enabled" */
	private static boolean enabled = true;

	/**
	 * AdGate to handle ads for this activity
	 */
	private static AdGate adGate = new AdGate();

	/**
	 * Background colour for the music controls. It is stored only when applyColors receives a
	 * value other than -1.
	 */
	private int backgroundColor;

	/**
	 * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * and restored across recreation. Several places compare it with the no_track string to decide
	 * whether a stopped player may overwrite the title.
	 */
	private String statusText;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// UI elements
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate. It is read by restoreScrollPosition and saveScrollPosition, which both
	 * skip their work while it is null.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * A new task is started on each cache service connection and cancelled in onStop, so it never
	 * outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Taken from the binder in audioConnection. It stays null until the service connects and is
	 * set back to null by reset() in onDestroy, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService cacheService;
	/**
	 * Set true on cache service connection and false on disconnection.
	 */
	private boolean cacheBound;
	private PlaylistLoader cacheListener;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Get track info
	private View trackInfoView;
	/**
	 * Track info dialog state. It is written into the instance state bundle under the "TrackInfo*"
	 * keys and read back in onCreate, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch started by
	 * onPrepareDialog(3) has not finished yet, and onCreate counts a restored value as restored
	 * state.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. onDestroy and the progress dialog's cancel listener cancel it, and it
	 * is cleared once its result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata came back null or empty. differsFromLastBadHtml
	 * uses it so the same failing stream is not queried again. It is written from a task listener
	 * and read on the UI side, which is why it is volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist shown in the list. When the service plays the same playlist, the connection
	 * callback replaces this with the service's own Playlist object, so index changes made here
	 * are seen by the service.
	 */
	private Playlist currentPlaylist;

	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
	 * it once refreshItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept. It is set only for expandable playlists, which can be
	 * expanded again on demand.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that Audio460747_PlaylistManager must
	 * expand. That choice decides whether the playlist is loaded, saved and refreshed through that
	 * service or built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started as soon as both the service and the playlist are ready, either
	 * in audioConnection or in setupAdapter.
	 */
	private boolean playFirstPending;

	/**
	 * Cached view lookups filled in lazily. onStop nulls seekBar and trackTitleView so later
	 * updates look the views up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet chosen. onCreate replaces it with AppTheme.getThemeId, and it is later
	 * passed to AppTheme.getAppName for share text.
	 */
	int themeColor = -1;
	/**
	 * Initial tints only. applyThemeColors overwrites both before the controls are tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * A sound request parked while a permission dialog or the system settings screen is open. -1
	 * in either field means nothing is pending, and every exit path resets both fields to -1.
	 */
	private int pendingTrack = -1;
	private int pendingType = -1;

	/**
	 * The refresh menu item, or null when the menu has not been created or the item was removed.
	 * startRefreshSpinner and stopRefreshSpinner depend on this null to decide whether to defer.
	 */
	private MenuItem refreshItem;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so rapid mode toggles update one toast's text.
	 */
	private Toast toast = null;

	/**
	 * Guards for the audio service binding. serviceBinding is set when bindService is called and
	 * serviceBound when the connection arrives. onStart binds only when both are false, and onStop
	 * unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * True while the track info dialog (id 2) is meant to be visible. It is saved across
	 * recreation, and in onCreate it forces the playlist load to use a max age of 0.
	 */
	private boolean showingTrackInfo;
	/**
	 * Feature switches for the context menu and the toolbar share action. All of them start true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Current phase of the blinking time display while the player is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread. Track info results use
	 * it to show dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation recorded when the activity was created, or -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * A row to start playing, taken from the "AutoPlayTrack" intent extra on first creation only.
	 * -1 means none. It is consumed once, by audioConnection or setupAdapter, depending on which
	 * is ready first.
	 */
	private int autoPlayTrack = -1;

	/** Connection to the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is this app's ServiceBinder. serviceRef.get() can yield null, which the
			// null checks below and in updatePlayerUi allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// Resume the blinking time display if the service is already paused on this activity's
			// playlist.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist queue = audioService.getPlaylist();
				// If the service already has a non-empty queue for the same playlist, the activity
				// takes the service's object so both share one current index. If the queue is null
				// or empty, the service is given this playlist instead. If the queue holds a
				// different playlist, it is left as it is.
				if (queue != null && queue.size() != 0) {
					if (currentPlaylist.isSamePlaylist(queue)) {
						// Use the service's copy of the playlist
						currentPlaylist = queue;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(queue);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so ongoing playback of this playlist is never restarted. For example,
				// with autoPlayTrack = 3 and the service paused on this same playlist, nothing
				// plays, yet autoPlayTrack still drops to -1, so the request is spent either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// Runs whether or not a playlist exists, because the service may now supply the
			// shuffle and repeat modes.
			refreshModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/** Connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file is selected before the activity-specific file is passed to
			// mergeAndDelete. Then a CacheSyncTask reconciles the playlist with the cache.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460747_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's fields from its background thread, so the reference
			// must be set before execute.
			cacheSyncTask.activity = Audio460747.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped together with the binding.
			cacheListener = null;
		}
	};

	private static String getEventName() {
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the activity with its title
		setActivityTitle(R.string.Audio460747_activity_title);

		// Inflate music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps the id from its own layout rather than
		// taking one from the stub.
		if (viewStub != null) {
			// Replaces the stub with the music controls layout before any of the findViewById
			// calls below, which look up views inside that layout.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden rather than left in the layout.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The button fields start null. They are looked up once here and then reused by
		// updatePlayPause.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The RecyclerView is used without a null check here and in several other methods, so the
		// audio_main layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Rows do not change the RecyclerView's own size, which lets layout skip measuring it when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set default theme color
		if (themeColor == -1) {
			themeColor = AppTheme.getThemeId(this);
		}

		// Restore saved state in case activity is re-created
		boolean restoredPlaylist = false;
		// restoredPlaylist becomes true when the track info dialog was showing or a fetch was
		// still in progress. Either case makes the playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			restoredPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredPlaylist;
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredPlaylist = true;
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
				// Puts the restored status text back into the title view at once, so the title is
				// not blank until the service reports.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Get track to auto-play (if present)
		Intent intent = getIntent();
		// Intent extras are read only on first creation, so rotating the screen does not replay
		// the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// Load playlist if loading or saving not already in progress
		if (!Audio460747_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460747_track_types,
					R.array.Audio460747_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS on a cold start. A
				// recreation that restores track info state passes 0 instead.
				startLoadPlaylist((!showingTrackInfo && !restoredPlaylist) ? 86400000L
								: 0L);
			} else {
				// A non-expandable playlist is built in place from the four resource arrays and
				// attached to the adapter at once. No manager round trip is needed, and refresh
				// stays disabled.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio460747/playlist_177";
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
						R.array.Audio460747_track_files,
						R.array.Audio460747_track_titles,
						R.array.Audio460747_track_descriptions,
						R.array.Audio460747_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = resolveShuffleMode();
				tracksExpander.repeatMode = resolveRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				currentPlaylist = tracksExpander.build();

				setupAdapter();
			}
		} else {
			// On recreation the saved playlistExpandable and needRefreshAction are kept. Only a
			// fresh start while the manager is busy recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460747_track_types,
						R.array.Audio460747_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Start spinner if the playlist manager is expanding
			if (Audio460747_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display banner ad
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Save display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// getDefaultDisplay can return null, in which case displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set theme colors (defaults for now)
		applyThemeColors(-1);
	}

	private void startRefreshSpinner() {
		// Before the menu exists, only the flag is set. onCreateOptionsMenu calls back here once
		// refreshItem is known.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared in both cases so a pending request cannot restart the spinner later.
		startProgressWhenReady = false;
	}

	private void restoreScrollPosition() {
		// Uses getPreferences, a file private to this activity, which is separate from the shared
		// file returned by getPrefs. The default index 0 scrolls to the top.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		// Save scroll position of list in case activity is restored
		if (layoutManager != null) {
			// NO_POSITION, which occurs for example with an empty list or when no row fits fully
			// in view, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						// The player state and current index are written into the same
						// per-activity preferences as the scroll index. commit writes
						// synchronously before onPause returns.
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save scroll position
		saveScrollPosition();
		// Resets the flag set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance. The flag is cleared again
		// in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void reset() {
		// Reset state
		audioService = null;
	}

	@Override
	public void onDestroy() {
		// Abort pending track info requests
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Drops the service reference. The binding itself was already released in onStop.
		reset();

		// Stops any blinking still running for the time display.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add Share menu option if enabled by app
		if (showShareAction) {
			// The share item is forced onto the toolbar with a share icon. When sharing is
			// disabled, the item is removed entirely.
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Store refresh icon
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the parent activity's own menu setup, whose result
		// becomes this method's return value.
		return super.createOptionsMenu(inflater, menu);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// The default string means a stored value is always returned while getPrefs is non-null. A
		// stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Same pattern as the shuffle mode, with OFF as the default under "REPEAT_MODE".
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * Priority order: saved preference, then the current playlist, then the service queue, then
	 * SEQUENTIAL. Because getSavedShuffleMode falls back to its default whenever prefs exist, the
	 * later sources are used only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode result = null;

		// Use saved shuffle mode
		result = getSavedShuffleMode();

		if (result == null) {
			if (currentPlaylist != null) {
				// Use current playlist shuffle mode
				result = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				// Use current queue shuffle mode
				result = audioService.getShuffleMode();
			} else {
				// Set to sequential by default
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Same priority as resolveShuffleMode, with OFF as the last fallback.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode result = null;

		// Use saved repeat mode
		result = getSavedRepeatMode();

		if (result == null) {
			if (currentPlaylist != null) {
				// Use current playlist repeat mode
				result = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				// Use current queue repeat mode
				result = audioService.getRepeatMode();
			} else {
				// Set to OFF by default
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private void refreshModeIndicators() {
		// Information may become available after app started playing
		// Reset UI accordingly
		Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
		updateShuffleIndicator(shuffleMode);

		Playlist.RepeatMode repeatMode = resolveRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed when returning to the activity. A manager status
		// of EXPANDED starts a new expansion, SAVED starts a load with a 24-hour max age, and any
		// other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio460747_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// If returning from the background and playlist was expanded,
				// start expanding
				startExpandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// If returning from the background and playlist was saved,
				// start load
				startLoadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Builds an empty, named playlist template carrying the resolved modes and this class name as
	 * owner. The template is handed to the manager through its static setter before startService,
	 * because the manager reads it from there. The intent supplies the resource array ids and the
	 * JSON file name. The result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void startExpandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460747_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.name = "Audio460747/playlist_177";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio460747_PlaylistManager.setCurrentPlaylist(expander.build());

		// Data file
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460747_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460747_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460747_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460747_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460747_playlist.json");

		// Asks the manager to write the expanded playlist to the JSON file, so later starts can
		// load it instead of expanding again.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner.
		startRefreshSpinner();
	}

	private void setupAdapter() {
		// The adapter is created on the first call and given the new playlist on later calls, so
		// scroll state and listeners survive a reload.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					currentPlaylist,
					R.layout.audio_list_row_audio460747));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Restores the scroll index saved in onPause or before a refresh.
		restoreScrollPosition();

		boolean autoPlay = false;
		if (currentPlaylist != null) {
			// Pending auto-play runs here only when the service is already bound. Otherwise
			// audioConnection runs it after binding. As in that callback, playback starts only if
			// the service is stopped, or paused on another playlist.
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(
							audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused()
									&& !playingCurrentPlaylist)) {
						autoPlay = true;
					}
					if (autoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (playFirstPending) {
					boolean playingCurrentPlaylist = currentPlaylist.isSamePlaylist(
							audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused()
									&& !playingCurrentPlaylist)) {
						autoPlay = true;
					}
					if (autoPlay) {
						playTrack(0);
					}
				} else {
					// With nothing pending, the method returns without touching playFirstPending.
					return;
				}

				playFirstPending = false;
			}
		}
	}

	/**
	 * Merges the service's playback position into a freshly loaded or expanded playlist, then
	 * hands that playlist to the service. A queue for a different playlist stops the method early,
	 * so the service keeps playing what it has. Callers assign currentPlaylist first, so
	 * currentPlaylist and playlist are the same object here.
	 */
	private void sortAndSave(Playlist playlist) {
		if (audioService != null) {
			if (playlist != null) {
				Playlist queue = audioService.getPlaylist();
				if (queue != null) {
					// Playlist.prepare() runs before queue.matches is called.
					Playlist.prepare();
					if (!queue.matches(currentPlaylist)) {
						if (!queue.isSamePlaylist(playlist)) {
							return;
						}

						// Sync with matching queue
						int currentIndex = queue.getCurrentIndex();
						if (currentIndex == -1
								|| !AudioItem.areSame(queue.getItem(currentIndex),
										audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = playlist
										.indexOf(currentItem);
								if (currentIndex == -1) {
									// Could be unavailable, try by URI
									currentIndex = playlist
											.indexOfUri(currentItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}

						// -1 and out-of-range results leave the playlist's own index unchanged.
						if (playlist.isValidIndex(currentIndex)) {
							playlist.setCurrentIndex(currentIndex);
						}
					}

					// Sync state of playlist to service
					playlist.playerState = audioService.getState();
				}

				// Reached even when the service had no queue, which gives the service this
				// playlist for the first time.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}
	}

	private AudioServiceReceiver getServiceReceiver() {
		// Creates and registers the receiver only once, so onStart can call this on every start.
		// It stays registered until stopReceivingServiceBroadcasts in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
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

		return audioServiceReceiver;
	}

	/**
	 * Unregisters and nulls the receiver, so the next getServiceReceiver registers a fresh one.
	 */
	private void stopReceivingServiceBroadcasts() {
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	}

	private SetRingtoneReceiver getRingtoneReceiver() {
		// Listens for the result of SetRingtoneService, using the same lazy, idempotent
		// registration as getServiceReceiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		return ringtoneReceiver;
	}

	private void stopReceivingRingtoneServiceBroadcasts() {
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
	}

	/**
	 * Listens for load, save, expand and error broadcasts from Audio460747_PlaylistManager.
	 * Registration is lazy and happens once per start.
	 */
	private PlaylistManagerReceiver getPlaylistReceiver() {
		// Register for playlist manager status changes
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		return playlistReceiver;
	}

	private void stopReceivingPlaylistServiceBroadcasts() {
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	private SharedPreferences getPrefs() {
		// A file shared under this fixed name, holding the "PLAYLIST_MODE" and "REPEAT_MODE" keys.
		// It is separate from the per-activity preferences used for the scroll position.
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	private void startSavePlaylist() {
		// Save playlist
		Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.action.SAVE", null, this,
				Audio460747_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460747_playlist.json");

		// The manager reads the playlist to save from its static holder, so it is set before the
		// service starts.
		Audio460747_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(saveIntent);
	}

	/**
	 * Asks the manager to read Audio460747_playlist.json, passing maxAgeMillis through unchanged.
	 * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
	 * playlist instead.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		// Load playlist
		Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.action.LOAD", null, this,
				Audio460747_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460747_playlist.json");

		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(loadIntent);
	}

	private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
		String lineSeparator = System.getProperty("line.separator");
		// Metadata is compared by reference with TrackMetadata.empty(). A non-empty song title is
		// placed under the item title after a blank line, for example "Station", blank line,
		// "Song". The status text is followed by the listener counts and bitrate, one per line, in
		// the field trackInfoShoutcast.
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
			if (trackMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(trackMetadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
						+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
							trackMetadata.currentListeners,
							trackMetadata.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							trackMetadata.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners,
							trackMetadata.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate,
							trackMetadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so their sections are hidden when the
		// dialog is prepared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item,
			final TrackMetadata trackMetadata) {
		// Clear pending task information (task should already be complete or
		// cancelled)
		trackInfoTask = null;
		trackInfoItem = null;

		// Show track info (on UI thread)
		if (handler != null) {
			// Dialog calls are posted to the UI thread. The progress dialog (3) is removed first,
			// then the info dialog (2) is shown at the top of its scroll view.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Background check that brings the cache service's per-item records in line with the files on
	 * disk and the service's playback state. Its result tells onPostExecute whether the list must
	 * be redrawn. It reads activity fields directly, so the activity reference must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio460747 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast is safe.
			boolean changes = (Boolean) result;

			// A cancelled task, for example one cancelled in onStop, does not touch the adapter.
			if (!this.isCancelled()) {
				// Refresh UI if there were changes
				if (changes && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						// Update UI
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean changes = false;

			// Update cache items in currentPlaylist to ensure accuracy
			// Files could get deleted at any time behind the scenes
			if (activity.currentPlaylist != null
					&& activity.cacheService != null) {
				// Get settings
				boolean cacheDownloaded = CacheSettings
						.isAutoDownloadEnabled();
				boolean keepCacheUpdated = CacheSettings
						.isCacheEnabled();

				if (activity.audioService != null) {
					boolean sameQueue = activity.currentPlaylist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so isCurrentItem only matches an item the same as that empty
					// item.
					AudioItem currentItem = sameQueue ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					// Loop with the service bound. Items marked downloaded lose that mark when
					// auto-download is off or the file is gone. Items in state DOWNLOADED without
					// the mark gain it if the file exists, and otherwise fall back to NONE. The
					// loop checks isCancelled on every pass, so it stops early once cancelled.
					for (int i = 0, size = activity.currentPlaylist.size(); i < size
							&& !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// Marked as downloaded, but file may no
									// longer be on disk
									if (!(cacheDownloaded
											&& activity.isFileOnDisk(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(uri,
												false);
										changes = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheDownloaded
											&& activity.isFileOnDisk(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(
												uri, true);
									} else {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.CacheState.NONE);
									}
									changes = true;
								}

								// State read from the cacheItem fetched before the updates above.
								// QUEUED items are queued again only when the cache is enabled and
								// the item can be downloaded and is not a live stream. PLAYING or
								// STREAMING items that are not the service's current track are set
								// to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (keepCacheUpdated
										&& state == CacheItem.CacheState.QUEUED) {
									// Queue it for download again if it is
									// downloadable
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService
												.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!sameQueue || !isCurrentItem)) {
									// Mark as stopped
									activity.cacheService.setItemStatus(uri,
											CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}

							// The service's current item is then given the state matching the
							// player: STREAMING or PLAYING while playing, PAUSED while paused, and
							// no change otherwise.
							if (sameQueue && isCurrentItem) {
								// Set to active state
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService
										.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}

								if (newState != null) {
									activity.cacheService.setItemStatus(uri,
											newState);
									changes = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the download marks are reconciled. The
					// continue statements skip items that are already consistent, and every other
					// item with a cache record counts as a change.
					for (int i = 0, size = activity.currentPlaylist.size(); i < size
							&& !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheDownloaded
											&& activity.isFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(uri,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheDownloaded
											&& activity.isFileOnDisk(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(
												uri, true);
									} else {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.CacheState.NONE);
									}
								}
								changes = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				// Cache service is not bound
				AudioCacheService unboundService = activity.cacheService;
			}

			return changes;
		}
	}

	private boolean differsFromLastBadHtml(String html) {
		// True if the html differs from the last one that failed
		return html != null &&
				!html.equals(lastBadHtml);
	}

	private boolean hasTelephony() {
		// Defaults to true, so a missing TelephonyManager is treated as a phone. Only
		// PHONE_TYPE_NONE turns it false.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument:
		// BUTTON_POSITIVE against any other value. Back or an outside touch reaches the cancel
		// listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Try to set the selected item as a given sound type. Asks for the
	 * external storage permission first if it has not been granted.
	 * 
	 * @param type
	 *            the sound type.
	 * @param item
	 *            the item to set.
	 */
	private void trySetSound(int type, int item) {
		// Save client's pending request for onRequestPermissionsResult callback
		// to use
		pendingType = type;
		pendingTrack = item;

		// The storage permission request uses the sound type (1, 2 or 3) as its request code, so
		// onRequestPermissionsResult can tell which sound to set. The rationale dialog passes
		// pendingType, which holds that same value.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Show rationale dialog
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// Request permission
										ActivityCompat.requestPermissions(
												Audio460747.this,
												new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
												pendingType);
										break;
									}

									default: {
										// Dismiss dialog and clear action
										pendingType = -1;
										pendingTrack = -1;
									}
								}

							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear action
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			} else {
				// Directly request permission
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		} else {
			// With the permission held, the menu code is mapped to a RingtoneManager type: 1 is
			// the ringtone, 2 the notification and 3 the alarm. Any other code sets nothing, but
			// still clears the pending request.
			switch (type) {
				case 1: {
					setSound(item,
							RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setSound(item,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setSound(item, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Request permission from user to allow "write settings".
	 * 
	 * @param type
	 *            the sound type that we are trying to set (input to
	 *             trySetSound method).
	 * @param item
	 *            the item to set (input to trySetSound method).
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		// Save client's pending request for next time onActivityResult callback
		// is called
		pendingType = type;
		pendingTrack = item;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								// Open the system screen to allow write settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
								startActivityForResult(intent, 50);
								break;
							}

							default: {
								pendingType = -1;
								pendingTrack = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear action
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Before API 23 writing system settings needs no runtime grant, so the method returns
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// With Android API >= 23, need write settings permission to write
			// to settings/ringtones
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case 50: {
				// The permission is checked again instead of relying on resultCode. Once granted,
				// trySetSound runs the parked request, which may still stop to ask for storage
				// permission.
				if (canWriteSettings()) {
					// Permission has been granted
					if (pendingType != -1 && pendingTrack != -1) {
						trySetSound(pendingType, pendingTrack);
					}
				} else {
					// Denied, clean up
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed from trySetSound. An empty grantResults,
		// which happens when the request is interrupted, sets nothing. pendingType and
		// pendingTrack are cleared after every branch, including the superclass case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				// Pass along unused callback to superclass
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
			}
		}

		// Reset state
		pendingType = -1;
		pendingTrack = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private boolean isFileOnDisk(String localFilename) {
		boolean resultIsFileOnDisk = false;

		// Simply check if file exists
		if (cacheService != null) {
			// A file exists only if the cache service is bound to resolve the path and the name is
			// non-empty. Otherwise the result is false, which CacheSyncTask treats as a missing
			// file.
			if (localFilename != null && localFilename.length() > 0) {
				File file = new File(
						cacheService.getItemPath(localFilename));
				resultIsFileOnDisk = file.exists();
			}
		}

		return resultIsFileOnDisk;
	}

	private void showToast(String text) {
		// Null or empty text shows nothing. The single Toast is created once and then only has its
		// text changed.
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

	private String getSoundTypeName(int type) {
		int stringResId;
		// Takes RingtoneManager TYPE_* values, not the menu codes 1 to 3. Any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringResId = R.string.alarm_sound;
				break;
			}
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(type));
		}
		return getString(stringResId);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save state in case activity destroyed I.e. due to configuration
		// change
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Save bad html, if any
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save track info
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing and its view exists.
		// Otherwise no offset is written, and onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View titleScrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (titleScrollView != null) {
					trackInfoScrollY = titleScrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// These are managed dialogs. Id 2 is the track info dialog and id 3 the progress shown
		// while info is fetched. Content is filled in onPrepareDialog, which runs on each
		// showDialog.
		switch (id) {
			case 2: {
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both clear the flag, so the dialog is not shown
								// again after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case 3: {
				// Getting track info dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog aborts the fetch. removeDialog drops the
						// dialog, so the next showDialog(3) builds a new one and onPrepareDialog
						// starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional section is shown only when its text is non-empty. Otherwise its
			// heading, rule and text are all hidden, and the title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
						// Restore the scroll position of the dialog
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has been laid out.
							// Called directly, it could act before the content has a height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch. Live streams get stream metadata unless their
			// URI is the recorded bad one, and in that case basic info is shown at once. Asset
			// items are read from the APK, and any other item through RemoteInfoTask.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask metadataTask = new StreamInfoTask(
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackMetadata metadata) {
										// A null or empty result marks this stream URI as bad, so
										// the next request skips the network and shows basic info
										// at once.
										if (metadata == null || metadata == TrackMetadata.empty()) {
											lastBadHtml = item.uri;
										}
										showTrackInfo(item, metadata);
									}
								});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				trackInfoItem = item;
				// Shared by the asset and remote paths. It takes title, album, artist and year
				// from the metadata, falling back to the item title for an empty song title. It
				// then swaps the progress dialog for the info dialog.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						final String title = metadata.getSongTitle();
						final String album = metadata.album;
						final String artist = metadata.artist;
						final String year = metadata.year;
						trackInfoTask = null;
						trackInfoItem = null;
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						removeDialog(3);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio460747/playlist_177";
						// Assets inside a playlist folder are opened by relative path, e.g. folder
						// "sounds" with uri "a.mp3" gives "sounds/a.mp3". Before currentPlaylist has
						// loaded, the screen's own folder is used.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Show what is known about the item
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask fileTask = new RemoteInfoTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch, the progress dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean isConsumed = false;

		int id = menuItem.getItemId();
		switch (id) {
			// Repeat choices are consumed only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (currentPlaylist != null) {
					isConsumed = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					isConsumed = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					isConsumed = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			// Shuffle choices leave isConsumed false, so the superclass also receives these items.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.stop: {
				isConsumed = true;

				// Stop permanently
				if (audioService != null) {
					// Sends the service's own stop action to its class through startService.
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case R.id.refresh: {
				isConsumed = true;

				// Saves the scroll position before the playlist is replaced, so setupAdapter can
				// restore it after expansion.
				saveScrollPosition();

				startExpandPlaylist();

				if (getEventName() != null) {
				}

				break;
			}

			case R.id.goto_current_track: {
				isConsumed = true;

				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share: {
				isConsumed = true;

				// Create and display chooser
				String nowPlayingText = "";
				// Share text is built from the service only while a track is prepared. The text
				// becomes listening_to with the title, then the URI after a space for remote
				// items. Otherwise the playlist's current item is used, and an empty result falls
				// back to the app name.
				if (audioService != null
						&& audioService.isPrepared()) {
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 &&
							!titleText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(
								R.string.listening_to,
								titleText);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item.uri;
					}
				} else {
					if (currentPlaylist != null
							&& currentPlaylist.getCurrentIndex() != -1) {
						nowPlayingText = getNowPlayingText(currentPlaylist
								.getCurrentItem());
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppTheme.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(sendIntent);

				break;
			}
		}

		if (!isConsumed) {
			isConsumed = super.onOptionsItemSelected(menuItem);
		}
		return isConsumed;
	}

	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album
						.length() > 0);
				boolean hasArtist = (artist != null && artist
						.length() > 0);
				boolean hasYear = (year != null && year
						.length() > 0);
				// The optional details go in parentheses in album, artist, year order. For
				// example, title "T" with album "A" and year "Y" gives "T (A, Y)", and artist "B"
				// alone gives "T (B)". Remote items then get their URI after a space.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
	
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				// An item without a title is described by its URI alone.
				String location = item.uri;
				if (location != null && location.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when nowPlayingText is
		// still empty.
		return getString(R.string.listening_to,
				nowPlayingText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set checked state of menu items
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				// The checked sub-item follows the resolved mode, so the menu agrees with the
				// indicators on every display.
				MenuItem shuffleModeMenuItem = subMenu
						.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int id = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}

					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Rows put the list position in the item id and the action in the group id (see
		// onCreateItemContextMenu). An id of -1 goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (currentPlaylist != null) {
				AudioItem selectedItem = currentPlaylist.getItem(index);
				if (selectedItem != null) {
					trackInfoItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				// Ringtone
				if (showRingtoneOption) {
					// All three sound actions first need write-settings access.
					// requestWriteSettingsPermission parks the request and retries it from
					// onActivityResult.
					if (canWriteSettings()) {
						trySetSound(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2: {
				// Notification sound
				if (showNotificationOption) {
					if (canWriteSettings()) {
						trySetSound(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}

			case 3: {
				// Alarm sound
				if (showAlarmOption) {
					if (canWriteSettings()) {
						trySetSound(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}

			case 4: {
				// Share
				if (showShareOption) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem selectedItem = currentPlaylist.getItem(index);
						if (selectedItem != null) {
							String text = getNowPlayingText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppTheme.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Download and play. The PLAY intent to AudioService is wrapped in a PendingIntent and
			// given to the cache service, which can start playback once the download finishes. A
			// second PendingIntent, for the playlist manager's load intent, travels inside it.
			// Both use fresh request codes from IdGenerator, so they do not match and reuse an
			// existing PendingIntent.
			case 11: {
				// Download and play when done
				if (currentPlaylist != null) {
					final AudioItem selectedItem = currentPlaylist
							.getItem(index);

					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// Setup to auto-play after download
						int messageId = IdGenerator.next();
						Playlist selectedPlaylist = currentPlaylist;
						String selectedTitle = selectedItem.title;
						Intent broadcastIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
								this, AudioService.class);
						broadcastIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
						broadcastIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
								0);
						if (selectedPlaylist != null) {
							broadcastIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
									selectedPlaylist.id);
						}
						broadcastIntent.putExtra(
								"com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
								Audio460747_PlaylistManager
										.getPrefsName());
						if (selectedTitle != null && !selectedTitle.isEmpty()) {
							broadcastIntent.putExtra(
									"com.mivorio.dev717264.app887919.extra.TITLE",
									selectedTitle);
						}
						Intent playlistManagerLoadIntent = Audio460747_PlaylistManager
								.createLoadIntent(this,
										"Audio460747_playlist.json");
						broadcastIntent.putExtra(
								"com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										playlistManagerLoadIntent, 0));
						PendingIntent messageIntent = PendingIntent
								.getService(
										this, messageId,
										broadcastIntent, 0);

						if (messageIntent != null) {
							// A bound cache service receives the download directly. Otherwise the
							// service is started with FROM_URI and the AUTOPLAY extras, so it can
							// act without a binding.
							if (cacheService != null) {
								cacheService.download(
										selectedItem.uri,
										false, true, messageIntent);
							} else {
								// Launch an intent to start the cache service
								Intent serviceIntent = new Intent(
										"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev717264.app887919.extra.FROM_URI",
										selectedItem.uri);
								serviceIntent.putExtra(
										"com.mivorio.dev717264.app887919.extra.AUTOPLAY",
										true);
								serviceIntent
										.putExtra(
												"com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
												messageIntent);
								startService(serviceIntent);
							}

							if (getEventName() != null) {
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				// Download
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// Without a binding, the cache service is started with a DOWNLOAD intent
						// and auto-play off. When bound, the URI is queued directly.
						if (cacheService == null) {
							intent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.AUTOPLAY",
									false);
							startService(intent);
						} else {
							cacheService.queueDownload(selectedItem.uri);
						}
					}
				}
				break;
			}

			case 13: {
				// Cancel download
				if (currentPlaylist != null && cacheService != null) {
					AudioItem selectedItem = currentPlaylist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				// Play or stream
				playTrack(index);
				if (getEventName() != null) {
				}
				break;
			}

			case 16: {
				// Pause if currently playing track
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17: {
				// Stop if currently playing track
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(),
							null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 18: {
				// Rewind to start
				if (audioService != null && currentPlaylist != null) {
					boolean listUpdated = false;

					// For the current track, playback seeks to 0 and the cache item's size is
					// reset. For any other row, only the cached size is reset. Either change
					// triggers a full redraw of the list.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(
									currentPlaylist.getUri(index), 0);
						}
						listUpdated = true;
					} else if (cacheService != null) {
						// Update cache service's version of cache item
						cacheService.setItemSize(
								currentPlaylist.getUri(index), 0);
						listUpdated = true;
					}

					// Refresh UI if any change made
					if (listUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				// Delete
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(index);
					if (selectedItem != null) {
						// Deleting works through the bound cache service, or by starting it with a
						// DELETE intent when unbound.
						if (cacheService == null) {
							intent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.FROM_URI",
										selectedItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCache(selectedItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Group ids here match the switch in onContextItemSelected: 6 is track info, 1 ringtone, 2
		// notification, 3 alarm and 4 share. Each item id is the row position. The ringtone entry
		// appears only on devices with telephony.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			// Set header and static options
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 means the colour comes from the toolbar theme's text colour. If that theme attribute
		// is missing, activeColor keeps its earlier value.
		if (color == -1) {
			// Use toolbar theme
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor = color;
			}
		} else {
			// Use a custom color
			activeColor = color;
		}

		// Set inactive color
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
					activeColor);
		}

		// Apply active color to play view
		ImageView playView = ((ImageView) findViewById(R.id.play));
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply active color to pause view
		ImageView pauseView = ((ImageView) findViewById(R.id.pause));
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply active color to title view
		TextView trackTitle = ((TextView) findViewById(R.id.track_title));
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		// Apply active color to current time view
		TextView currentTime = ((TextView) findViewById(R.id.time_current));
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		// Apply active color to prev view
		ImageView prevView = ((ImageView) findViewById(R.id.prev));
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply active color to next view
		ImageView nextView = ((ImageView) findViewById(R.id.next));
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply color to shuffle indicator
		ImageView shuffleView = ((ImageView) findViewById(R.id.indicator_shuffle));
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply color to repeat indicator
		ImageView repeatView = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply active color to total time view
		TextView totalTime = ((TextView) findViewById(R.id.time_total));
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyColors(int background, int foreground) {
		// A background of -1 leaves the controls' background unchanged. The foreground is passed
		// on unchanged, so -1 there also selects the theme colour.
		if (background != -1) {
			backgroundColor = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(foreground);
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
		return getString(R.string.Audio460747_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The parent's ad decision is delegated to the shared static AdGate for this activity.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onItemClick(int position) {
		// Play the selected item
		if (position < 0) {
			return;
		}

		playTrack(position);

		if (getEventName() != null) {
		}
	}

	private void playTrack(int index) {
		if (currentPlaylist != null) {
			// The index is set on the playlist first, so the service sees the chosen track when it
			// receives this same playlist object.
			currentPlaylist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		// Send intent to service to play the track
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view makes updatePlayerUi replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			// If the service has not connected yet, the same intent is used to bind. The
			// connection callback then refreshes the UI, so the method returns here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setSound(int item, final int type) {
		// Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
		// telephony for ringtones. Each failure shows a toast instead. On success the item, its
		// folder and the RingtoneManager type go to SetRingtoneService, which reports back by
		// broadcast.
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem selection = null;
				if (currentPlaylist.isValidIndex(item)) {
					selection = currentPlaylist.getItem(item);
				}
				if (selection != null) {
					if (selection.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// Launch set ringtone Intent service
					Intent setRingtone = new Intent(this,
							SetRingtoneService.class);
					setRingtone.putExtra(
							"com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
								selection);
					setRingtone.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
							currentPlaylist.folder);
					setRingtone.putExtra(
							"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtone);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the whole playlist to the service and starts at its current index, or
				// at 0 without a playlist. Nothing happens before the service connects.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					if (getEventName() != null) {
					}
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop permanently
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next are forwarded to it.
				// Otherwise only the local playlist index moves, and the list is redrawn to show
				// the new position.
				if (isPlayingCurrentPlaylist() ) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (currentPlaylist != null) {
						// Just update position
						currentPlaylist.previous();

						// Force refresh UI
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist() ) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (currentPlaylist != null) {
						// Just update position
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

						// Force refresh UI
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = resolveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
				// ALL_TRACKS back to OFF. A toast names the new mode.
				Playlist.RepeatMode mode = resolveRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
	
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
	
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * The mode is applied to the service and the playlist and shown on the indicator. It is then
	 * committed to the shared preferences, so resolveRepeatMode returns it from now on. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set repeat mode on service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		// Reset indicator
		updateRepeatIndicator(repeatMode);

		// Save to prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show info on new repeat mode
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;
			// ALL_TRACKS first applies the theme's colorPrimary filter, but the setColorFilter
			// after the switch replaces it with activeColor. Both repeat modes therefore end up
			// with the active tint, told apart by their icons.
			switch (mode) {
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(color);
					color = activeColor;
					break;
				}

				default: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set shuffle mode on playlist and service queue
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders the playlist now. Turning it off only changes the mode
			// field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist queue = null;
		if (audioService != null) {
			queue = audioService.getPlaylist();
		}
		if (queue != null) {
			queue.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The queue is shuffled separately only when it is not already in
				// currentPlaylist's order. For example, when the service shares the same Playlist
				// object, the shuffle above has already reordered it.
				if (currentPlaylist == null || !queue.hasSameOrder(currentPlaylist)) {
					queue.shuffle();
				}
			}
		}

		// Reset indicator
		updateShuffleIndicator(shuffleMode);

		// Save shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show info on new shuffle mode
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				// SHUFFLE keeps the current icon and only takes the active tint.
				case SHUFFLE: {
					color = activeColor;
					break;
				}

				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPause(boolean isAudioPlaying) {
		// Pause is shown only while audio plays from this activity's playlist, and Play is shown
		// otherwise. At most one of the two buttons is visible.
		boolean isCurrentPlaylistActive = isAudioPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (isCurrentPlaylistActive) {
				// Show "Pause" when playing so user can pause playback
				playButton.setVisibility(View.GONE);
			} else {
				// Show "Play" when stopped so user can start playback
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore broadcasts unless the service plays this playlist
			if (!isPlayingCurrentPlaylist() ) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState constant name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					default: {
						// State not handled
						break;
					}

					case Playing: {
						updatePlayerUi();
						updatePlayPause(true);
						stopBlinking();
						break;
					}

					case Stopped: {
						resetProgress();
						updatePlayPause(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Paused: {
						updatePlayPause(false);

						// Start blinking current time
						startBlink();
						break;
					}

					case Preparing: {
						// Set title as current item
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPause(true);

						// Stop blinking
						stopBlinking();

						// Reset times
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
				}
				// The list is redrawn after every state change, whether or not the state was
				// handled, so row icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Update UI
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar and current time
				if (seekBar != null) {
					// The same position drives the seek bar and the formatted time, for example
					// 65000 formatted by TimeFormatter.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					AudioService.PlaybackState state = null;
					if (audioService != null) {
						state = audioService.getState();
					}
					// While stopped, incoming text is blanked if the title already shows something
					// other than no_track.
					if (state == AudioService.PlaybackState.Stopped) {
						// Ignore text change if stopped and showing
						// something other than the no track string
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED"
					.equals(action) && "com.mivorio.dev717264.app887919.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Reset times
		setCurrentTimeText("0:00");
	}

	private void updatePlayerUi() {
		// Current position of seek bar
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			boolean enabled = false;
			if (audioService != null) {
				// The seek bar is enabled only while the service plays this playlist. The disabled
				// branch resets the controls to the no_track, 0:00 state.
				if (isPlayingCurrentPlaylist()) {
					enabled = true;
				}
			}
			seekBar.setEnabled(enabled);
			if (enabled) {
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is taken from the service when the view has not been looked up
					// since onStop or playTrack, or when the status is empty or no_track.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String currentTimeText;
					// -1 from the service means no known position, and -1 as a duration means no
					// known length. Both are shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					String totalTimeText;
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					// A progress update is posted one second later while playing, and
					// progressUpdater then keeps rescheduling itself.
					if (audioService.isPlaying()) {
						// Start updating progress later
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player, and only for this playlist. Updates
						// made in code are not fed back into seekTo.
						if (fromUser && audioService != null) {
							// Seek player
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTime = TimeFormatter.format(progress);
							setCurrentTimeText(currentTime);
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
		
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
		
					}
				});

				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Update UI
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The service and playlist are compared with isSamePlaylist, not by reference, so a
		// reloaded copy of the same playlist still counts.
		return (audioService != null && currentPlaylist != null &&
				currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored before the view lookup, so it is saved and compared even while the
		// view is missing.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stops blinking only when the time view is cached. The view is made visible again so it
		// does not stay hidden after an invisible phase.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible, using blinkOn as the phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Broadcast receiver for cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		// Refreshes the player type and binds both services once. The binding guards stop a second
		// bind while one is pending. The receivers are registered each time, which is safe because
		// their getters register only once. updatePlayerUi then shows a reset state until the
		// connection arrives.
		super.onStart();

		// Check update player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound together with the audio service under the same guard, and
			// onStop unbinds them together.
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening to service broadcasts
		getServiceReceiver();

		// Start listening to ringtone service broadcasts
		getRingtoneReceiver();

		// Start listening to playlist manager broadcasts
		getPlaylistReceiver();

		updatePlayerUi();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		// Saves the playlist when it is managed and the manager is idle. It cancels the cache
		// sync, unbinds both services, unregisters all three receivers and drops the cached views.
		// Updates arriving after this then find no seek bar or title view.
		super.onStop();

		// Save playlist state
		if (playlistExpandable && !Audio460747_PlaylistManager.isSavingOrExpanding(this)) {
			startSavePlaylist();
		}

		// Stop any cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Stop listening to service broadcasts
		stopReceivingServiceBroadcasts();

		// Stop listening to ringtone service broadcasts
		stopReceivingRingtoneServiceBroadcasts();

		// Stop listening to playlist manager broadcasts
		stopReceivingPlaylistServiceBroadcasts();

		// Disable all UI updates
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/** Handles progress update. */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Runs every second while playing and stops when the service is no longer playing or
			// when onStop has nulled the seek bar. A position of -1 is passed to the bar as is,
			// while the text shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					// Update UI
					int progress = audioService.getCurrentPosition();
					String currentTime;
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(progress);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					if (audioService.isPlaying()) {
						// Post update again in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ringtone status broadcasts are received but not acted on
			if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the loaded playlist only if it has none or already plays this
				// one. Other playback is left alone.
				boolean startPlayingNow = false;
				// Reset playlist on audio service if it plays this playlist
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					startPlayingNow = true;
				}
				// The modes are resolved before currentPlaylist is replaced, so the fallback uses
				// the old playlist when preferences are unavailable. The manager's playlist is
				// then adopted, merged with the service's position, shown, and saved back through
				// the manager.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist playlist = Audio460747_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					sortAndSave(currentPlaylist);
					setupAdapter();
					refreshModeIndicators();
					startSavePlaylist();
					if (startPlayingNow) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist() ) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								// Start blinking again
								startBlink();
							}
						}
					}
				}
				return;
			}
			// No usable saved playlist, so the playlist is built again by expansion.
			if ("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startExpandPlaylist();
				return;
			}
			// Same handling as a load, without saving, because the manager was asked to save after
			// expanding. The spinner stops here.
			if ("com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startPlayingNow = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
					startPlayingNow = true;
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist playlist = Audio460747_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					sortAndSave(currentPlaylist);
					setupAdapter();
					refreshModeIndicators();
					if (startPlayingNow) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// This condition holds only for ERROR. Only an ERROR_EXPANDING status needs handling,
			// which stops the spinner. An unknown status name makes PlaylistStatus.valueOf throw.
			if (!"com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev717264.app887919.Audio460747.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

}
