/*
 * Runs an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop and skip requests to AudioService as action
 * intents, while shuffle and repeat modes are set directly on the playlists and saved in
 * preferences. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop undoes both, so bindings and broadcasts are live only between
 * those two calls. Loading, expanding and saving of the list run in Audio460611_PlaylistManager,
 * which answers by broadcast and hands the list over through its static current playlist. Once the
 * cache service connects, a background CacheSyncTask brings cache entries in line with the list.
 * Per-row context menus lead to track info dialogs, sharing, downloads, and setting a track as a
 * sound after the needed permissions.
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

public class Audio460611 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
	/**
	 * Obtained in onCreate. Every receiver registered in onStart goes through it and is removed
	 * again in onStop, so this screen only hears broadcasts while it is started.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Receives the AudioService when a bind from onStart or playTrack completes. It then
	 * reconciles the screen's playlist with the service's playlist and runs any pending auto-play
	 * request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			// The service is taken from the binder's serviceRef and the binding is marked live
			// before updatePlayerUi runs, because that method reads audioService to decide what
			// the controls show.
			audioService = (AudioService) ((ServiceBinder)obj).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// A paused session of this same playlist restarts the blinking time label that signals
			// the pause.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An absent or empty service playlist is replaced with this screen's list, with
				// start position 0 and auto-play off, so connecting alone starts nothing. A
				// different, non-matching service playlist is left as it is.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds an equivalent list, the screen adopts the
					// service's instance so both work on one current index and state, and the
					// adapter is pointed at that instance too.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// autoPlayTrack comes from the launching intent. It plays only if the service is
				// stopped, or paused on another playlist, so a session already running this list
				// is not restarted. Either way the request is consumed by resetting it to -1.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}

			}

			// Both indicators are redrawn from the resolved modes, since the playlist field may
			// have just been swapped for the service's instance.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connection it switches the cache service to audio_cache.dat, calls mergeAndDelete with
	 * this screen's CACHE_FILE, and then starts a CacheSyncTask that reconciles cache entries with
	 * the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder obj) {
			cacheService = (AudioCacheService) ((ServiceBinder)obj).serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_FILE);
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's playlist and service fields from its worker thread, so
			// it must be given the activity before execute is called.
			cacheSyncTask.activity = Audio460611.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingLoad = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips currentTimeView between visible and invisible. resetBlink stops the
			// timer and forces the label visible again, so the label is never left hidden after
			// playback resumes.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	// For the blink timer:
	private boolean blinkVisible = false;

	/**
	 * Polls the service position once a second while playing. Each run writes the seek bar and
	 * time label, then reposts itself on the seek bar only if the service is still playing, so the
	 * loop ends by itself on pause or stop. updatePlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msecs = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position. The label then
					// shows 0:00, while the bar receives -1, which ProgressBar clamps to its
					// minimum.
					if (msecs != -1) {
						seekBar.setProgress(msecs);
						setCurrentTimeText(TimeFormatter.format(msecs));
					} else {
						seekBar.setProgress(msecs);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The runnable is posted on the seek bar view. onStop sets seekBar to
						// null, so the next run does no work and stops reposting.
						seekBar.postDelayed(progressUpdater, 1000); // update again in one second if playing
					}
				}
			}
		}
	};

	/**
	 * This is the return from the system write-settings screen opened by
	 * ensureWriteSettingsPermission. Without the grant, the remembered sound request is dropped.
	 * With it, the same type and track go on to the storage-permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case CODE_CAN_WRITE_SETTINGS_REQUEST:
				if (!canWriteSettings()) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				} else {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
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
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	private static boolean firstRun = true;
	protected final @Override String getActivityTitle() { return getString(R.string.Audio460611_activity_title); }
	protected final @Override String getActivityType() { return "Audio"; }

	/**
	 * A baseColor of -1 leaves the controls background unchanged. The accent colour is always
	 * passed on, and applyThemeColor reads -1 as "take the tint from the toolbar theme".
	 */
	protected final @Override void applyColors(int baseColor, int accentColor) {
		if (baseColor != -1) {
			controlsBackgroundColor = baseColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColor(accentColor);
	}

	public final @Override void reloadAds() {
		super.reloadAds();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460611_activity_title);

		// The controls bar starts as a ViewStub. Setting the inflated id to NO_ID makes the
		// inflated root keep the id declared in music_controls, and a failed inflate hides the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons swaps their
		// visibility often. The other transport buttons only need this activity as their click
		// listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because this call and many later ones use
		// recyclerView without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// selectedIndex holds the theme id, read once. It later picks the app name for share text.
		if (selectedIndex == -1) {
			selectedIndex = AppTheme.getThemeId(this);
		}

		// True when the track info dialog or its loading dialog was open before
		boolean trackInfoActive;
		// Restores the track info state. A saved pendingTrackInfoItem means the loading dialog was
		// up, which also counts as active, so the playlist load below asks for max age 0.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			// lastErrorHtml holds the URI of the last stream whose metadata lookup failed. It is
			// kept across rotation so the same stream is not requested again.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown again through setTrackTitle, which also writes it back into
			// statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// refreshInProgress records a refresh spinner that must start once the options menu
			// exists. needRefreshAction decides whether that menu has a refresh item at all.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start. After a rotation the bundle state wins,
		// and autoPlayTrack keeps its default of -1.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// When the playlist manager is idle, an expandable list is requested from the manager, and
		// any other list is built at once from resource arrays. When the manager is busy, the
		// screen waits for its broadcast and shows the spinner only while it is expanding.
		if (!Audio460611_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460611_track_types
					, R.array.Audio460611_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 when a track info dialog is being restored, otherwise 86400000.
				// The manager receives this value as MAX_AGE_MILLISECS.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the four string-array
				// resources. It takes the saved shuffle and repeat modes and records this class as
				// its owner, then goes straight to the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460611/playlist_55";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460611_track_files
						, R.array.Audio460611_track_titles, R.array.Audio460611_track_descriptions
						, R.array.Audio460611_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while loading, both flags are recomputed from the resources.
				// After a rotation they came from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this
						, R.array.Audio460611_track_types, R.array.Audio460611_track_files);
			}
			if (Audio460611_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Passing -1 makes applyThemeColor take primaryTint from the toolbar theme's text colour.
		applyThemeColor(-1);
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so the check passes. From API 23
	 * on, the user grants it in system settings.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * True only in the MEDIA_MOUNTED state. A read-only mount reports a different state, so it
	 * fails.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reports a phone radio unless a TelephonyManager exists and returns PHONE_TYPE_NONE, so a
	 * missing manager also counts as having a radio. When this is false, the ringtone entry is
	 * hidden and ringtone requests are refused.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop start AudioService with the matching action intent. Prev and next do so
	 * only while the service is on this playlist; otherwise they just move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the whole playlist to the service and starts at the playlist's
					// current index, or 0 without a playlist. PLAYER_TYPE 0 matches the value
					// onStart binds with.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null
							, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE"
							, 0);
					startService(serviceIntent);
					getAnalyticsEvent();
					getString(R.string.Audio460611_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null
							, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null
							, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null
							, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null
							, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat, below, cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						// Advance to ONE_TRACK
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Advance to ALL_TRACKS
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Advance to OFF
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the inflated view
	 * from the trackInfo fields. For the loading dialog it starts a background lookup for
	 * pendingTrackInfoItem, whose listener ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A missing title shows a placeholder. Each other section (artist, album,
						// year, stream data, description) hides its heading, divider and text
						// together when its value is null or empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					View headingView = trackInfoView.findViewById(R.id.description_heading);
					View lineView = trackInfoView.findViewById(R.id.description_line);
					TextView textView2 = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView2 != null) {
							textView2.setText(trackInfoDescription);
							textView2.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the dialog's layout
								// pass. trackInfoScrollY comes from the saved state and is 0 for a
								// freshly opened dialog.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView2 != null) textView2.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {

					// A live stream goes through StreamInfoTask unless the same URI failed last
					// time. In that case the dialog opens at once with empty metadata and no
					// network request is made.
					if (item.type.isLiveStream()) {
						// URL refers to a stream.
						if (differsFromLastError(item.uri)) {
							pendingTrackInfoItem = item;
							TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata data) {
									// A null result marks this URI as failing. showTrackInfo then
									// handles null like empty metadata.
									if (data == null) {
										// Remember the failing stream so it is not requested again
										lastErrorHtml = item.uri;
									}
									showTrackInfo(item, data);
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
							// Keeping the task in trackInfoTask lets the loading dialog's cancel
							// listener and onDestroy cancel it.
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							// This page gave an error last time - don't try to GET it again
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						// URL refers to a file
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata data) {
								showTrackInfo(item, data);
							}
						};

						// A bundled asset is opened relative to the playlist folder, or the fixed
						// default folder when there is no playlist. For example, folder a and uri
						// b.mp3 open a/b.mp3, and an empty folder uses the uri as it is.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
							trackInfoTask = assetInfoTask;
							try {
								String path = item.uri;
								// Determine the correct path.
								String folder = playlist != null ? playlist.folder : "Audio460611/playlist_55";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
								return;
							}
						} else {
							// Items that are not assets are looked up by URI through
							// RemoteInfoTask.
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// No item to look up
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The group id selects the action and the item id carries the row position, as set up in
	 * onCreateItemContextMenu. An item id of -1 and unknown groups go to the base class, and every
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int type = item.getGroupId();
		switch (type) {
			// This only records the item and opens the loading dialog; onPrepareDialog starts the
			// actual lookup.
			case TYPE_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case TYPE_RINGTONE:
				// Setting a sound needs two grants in order: WRITE_SETTINGS through system
				// settings, then WRITE_EXTERNAL_STORAGE. The PERMISSION_CODE value passed along
				// becomes pendingPermissionType and the request code.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_CODE_RINGTONE, itemId);
					} else {
						ensureWriteSettingsPermission(PERMISSION_CODE_RINGTONE, itemId);
					}
				}
				break;

			case TYPE_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_CODE_NOTIFICATION_SOUND, itemId);
					} else {
						ensureWriteSettingsPermission(PERMISSION_CODE_NOTIFICATION_SOUND, itemId);
					}
				}
				break;

			case TYPE_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(PERMISSION_CODE_ALARM_SOUND, itemId);
					} else {
						ensureWriteSettingsPermission(PERMISSION_CODE_ALARM_SOUND, itemId);
					}
				}
				break;

			// Share sends plain text to any ACTION_SEND handler. A missing playlist or item shows
			// an error toast instead, and no intent is started.
			case TYPE_SHARE:
				if (shareContextEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to
										, AppTheme.getAppName(this, selectedIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast toast = Toast.makeText(this
									, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Both play and go-to start the chosen row through playTrack.
			case TYPE_PLAY:
			case TYPE_GOTO_TRACK:
				playTrack(itemId);
				getAnalyticsEvent();
				getString(R.string.Audio460611_activity_title);
				break;

			case TYPE_PAUSE: {
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current track; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this
							, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			case TYPE_STOP: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this
							, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			// Reset sets the stored size of the row's URI to 0 in the cache service. If the row is
			// the service's current track, playback also seeks to 0. The rows are redrawn only
			// when something changed.
			case TYPE_RESET: {
				boolean changed = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemId), 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Cache applies only to downloadable, non-live items. It builds a PLAY intent for this
			// row, wrapped in a PendingIntent, with a second PendingIntent inside that reloads
			// this playlist file, and passes them with the download request for auto-play.
			case TYPE_CACHE: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// PendingIntent matching ignores extras, and the PLAY intents for two rows
						// differ only in their extras. The request code from IdGenerator.next() is
						// therefore what tells them apart.
						int requestCode = IdGenerator.next();
						Playlist current = playlist;
						String title = audioItem.title;
						Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null
								, Audio460611.this, AudioService.class);
						// Now fill the extras:
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (current != null) {
							startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", current.id);
						}
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX"
								, Audio460611_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
						}

						Intent loadIntent = Audio460611_PlaylistManager.createLoadIntent(this, playlistFile());
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT"
								, PendingIntent.getService(Audio460611.this
										, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(Audio460611.this
								, requestCode, startIntent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound, the download is requested directly.
							// Otherwise the same request goes out as a DOWNLOAD intent with
							// AUTOPLAY set to true.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								// Cache service not bound; request the download through an intent
								Intent serviceIntent = new Intent(
										"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null
										, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI"
										, audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT"
										, autoPlayIntent);
								startService(serviceIntent);
							}

							getAnalyticsEvent();
							getString(R.string.Audio460611_activity_title);
						} else {
							Toast toast = Toast.makeText(Audio460611.this
									, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;
			}

			// Download queues the file without auto-play, either directly or through a DOWNLOAD
			// intent with AUTOPLAY set to false.
			case TYPE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							// Cache service not bound; request the download through an intent
							Intent serviceIntent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null
									, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI"
									, audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it this choice does nothing.
			case TYPE_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Delete removes the cached copy directly, or sends a DELETE intent when the cache
			// service is unbound.
			case TYPE_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							// Cache service not bound; request the deletion through an intent
							Intent serviceIntent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null
									, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI"
									, audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			default: return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the two managed dialogs. Android keeps each one until removeDialog, and
	 * onPrepareDialog refreshes its content on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// text views and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing by OK or by cancel clears showingTrackInfo, so later
								// prepares and saves stop treating the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the running lookup, forgets the item and removes the dialog, so
				// the next request builds a fresh one. With no task running, nothing happens.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Share becomes an always-visible action when shareActionEnabled is set, and is removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Its reference is kept for
		// startRefreshProgress, and a spinner that was requested before the menu existed starts
		// here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running info lookup and stops the blink timer before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				result = true;
				break;

			// The scroll position is saved first, because the expanded list reaches the adapter
			// through refreshPlaylistAdapter, which restores that position.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Audio460611_activity_title);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null
							, this, audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;

			// Prefers the service's now-playing text when the service is prepared, skipping the
			// no_track placeholder, and appends the URI of a remote item. For example, title X
			// from a remote item at u gives the listening_to text for X, a space, then u.
			// Otherwise it uses the playlist's current item, and last of all the app name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppTheme.getAppName(this, selectedIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result = true;
				break;


			// Shuffle entries return false, so the base class also sees them. Repeat entries
			// return true only when a playlist exists.
			case R.id.shuffle_mode_off: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				result = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}

			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens. Any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS maps to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (item != null && (subMenu = item.getSubMenu()) != null) {
			Playlist.ShuffleMode mode = getShuffleMode();
			item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (item != null) {
				item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null && (subMenu = item.getSubMenu()) != null) {
			Playlist.RepeatMode mode = getRepeatMode();
			int id = R.id.repeat_mode_off;
			switch (mode) {
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
			}
			item = subMenu.findItem(id);
			if (item != null) {
				item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list scroll position every time the screen leaves the foreground.
	 * retainingInstance is cleared here and set again only by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * The request code is the PERMISSION_CODE from ensureStoragePermission, and a grant sets the
	 * remembered track as that sound type. The pending request is cleared afterwards in every
	 * case, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode
			, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions
						, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * When the screen returns from the background, an expandable list follows the manager's stored
	 * status: EXPANDED starts a new expansion, SAVED loads with max age 86400000, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460611_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Saves the dialog content and flags under the keys onCreate reads. The scroll position is
	 * written only while the info dialog is showing and its ScrollView exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);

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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start. bindRequested prevents a second bind after playTrack
	 * already asked for one. Each receiver is registered only while its field is null, and onStop
	 * nulls it again, so each start registers it once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null
					, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			// Both connections are bound together here, and onStop unbinds them together under the
			// same flags.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls at once. onServiceConnected calls this again when the binding
		// completes.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache sync, unbinds both services, unregisters every receiver, and drops the cached
	 * title and seek bar views, which also ends the progress polling.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio460611_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls, but only while the service is on this
	 * screen's playlist. Broadcasts about other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Music from other source is only interfering...
			} else if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

				// valueOf throws for a state name that is not a PlaybackState constant, including
				// a missing (null) extra.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true); // need to do this if play was restored
						resetBlink();
						break;

					// Paused starts the blinking label. Playing, Stopped and Preparing stop it
					// through resetBlink.
					case Paused:
						updatePlayPauseButtons(false); // need to do this if paused externally
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Stopped blanks the title unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);

						resetBlink();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					default:
						break;
				}

				// Every state change redraws the rows so they reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					String positionText = TimeFormatter.format(position);
					setCurrentTimeText(positionText);
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. While the service is stopped,
				// incoming text is blanked unless the title already shows the placeholder,
				// matching the Stopped case above.
				String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTrackTitle(extra);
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
	 * A background pass over the playlist that brings AudioCacheService entries in line with the
	 * files on disk and with the player's state. It returns whether anything changed, and
	 * onPostExecute then redraws the rows. It reads activity fields directly from the worker
	 * thread and stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio460611 activity;

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so this cast holds.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The cache and auto-download settings are read once per pass, not once per row.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, rows are compared with AudioItem.empty()
					// rather than with the service's current item.
					AudioItem current = isPlayingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrentTrack = item.isSameAs(current);
						if (activity.cacheService.hasCacheItem(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);

							// Drop entries whose cached file is gone or caching is disabled
							if (cacheItem.downloaded) {
								// A downloaded entry whose caching is disabled or whose file is
								// missing is marked not downloaded. An entry in DOWNLOADED state
								// without the flag is marked downloaded if its file exists,
								// otherwise reset to NONE, and either way this counts as a change.
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, QUEUED entries are queued again if the item
							// is downloadable and not live. PLAYING or STREAMING entries that are
							// not the current track of this playlist become STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								if (!isPlayingThisPlaylist || !isCurrentTrack) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's entry is then set from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player leaves the
						// entry as it is.
						if (isPlayingThisPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the file checks run and no playback state is written.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.hasCacheItem(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);

							if (cacheItem.downloaded) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
	}

	/**
	 * True only for a non-empty file name whose path from the cache service exists on disk. It is
	 * false whenever the cache service is unbound.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, which may be a
	 * different object. Turning shuffle on reshuffles this list, and reshuffles the service's list
	 * only when hasSameOrder reports a different order. The mode is committed under
	 * SHUFFLE_MODE_KEY, and a null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!activePlaylist.hasSameOrder(playlist)) {
						activePlaylist.shuffle();
					}
				} else {
					activePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL, and any other mode through the shared default label, resets the icon and uses
	 * accentTint. SHUFFLE keeps the current icon and uses primaryTint. Nothing happens without the
	 * button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color = 0;
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = accentTint;
					break;

				case SHUFFLE:
					color = primaryTint;
					break;
			}
		}

		if (button != null) {
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in accentTint. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in primaryTint, because the final
	 * setColorFilter call decides the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = 0;
			switch (mode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = accentTint;
					break;
				}

				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = primaryTint;
					break;
				}

				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					color = primaryTint;
					break;
				}

				default: {
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = accentTint;
					break;
				}
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the screen's playlist, redraws the indicator, commits
	 * the mode under REPEAT_MODE_KEY, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as context, menu listener and click
	 * listener, or otherwise swaps in the current playlist, then restores the saved scroll
	 * position. After that it honours pending auto-play the same way onServiceConnected does: the
	 * launch track or track 0 plays only if the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this
					, playlist, R.layout.audio_list_row_audio460611));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			// A pending request is consumed even when nothing started because the service was busy
			// with this playlist.
			startPlaybackPending = false;
		}
	}

	/**
	 * The shuffle and repeat modes live in one named preferences file shared by every instance of
	 * this class. The list position uses getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The preference value comes first. The fallbacks to the playlist, the service and OFF apply
	 * only when getSavedRepeatMode returns null, which requires getPrefs to return null, because a
	 * missing key already reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	/**
	 * A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(
				prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * A missing key yields SEQUENTIAL, and an unknown stored name throws the same way as for
	 * repeat.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(
				prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Shows pause and hides play only when forceState is true and the service is on this playlist;
	 * in every other case play is shown and pause hidden. Both buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean forceState) {
		boolean playerVisible = forceState;
		if (playerVisible) {
			playerVisible = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up and caches the current-time label lazily. This is also the view the blink timer
	 * toggles, so the timer has no effect until this has run once.
	 */
	private void setCurrentTimeText(String theTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(theTime);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Acts only once currentTimeView is known. Stopping the timer and forcing the label visible
	 * together keeps the label from staying hidden mid-blink.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, because it is saved across rotation and
	 * compared with no_track elsewhere. playTrack and onStop clear trackTitleView to force a fresh
	 * lookup.
	 */
	private void setTrackTitle(String track) {
		statusText = track;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(track);
		}
	}

	/**
	 * Refuses with a toast naming the sound type when external storage is not mounted or the item
	 * is a live stream. Ringtones are also refused on devices without a phone radio. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
	 */
	private void setAsSound(int index, int type) {
		if (!isExternalStorageMounted()) {
			String typeName = getRingtoneTypeName(type);

			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			// The index is validated before getItem, so a bad index leads to the error toast
			// instead.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String typeName = getRingtoneTypeName(type);

					String message = getString(R.string.unable_to_set_live_stream, typeName);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				} else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Remembers the request, then asks for WRITE_EXTERNAL_STORAGE, showing an explanation first
	 * when Android suggests one. The answer arrives in onRequestPermissionsResult with the
	 * PERMISSION_CODE as request code. If the permission is already granted, the sound is set at
	 * once and the request cleared.
	 */
	private void ensureStoragePermission(int sourceType, int trackIndex) {
		pendingPermissionType = sourceType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this
				, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this
					, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog wires this one listener to both OK and Cancel,
								// so which tells them apart. Only BUTTON_POSITIVE goes on, using
								// the stored pendingPermissionType as request code.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio460611.this
												, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
												, pendingPermissionType);
										break;

									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE}
						, sourceType);
			}
		} else {
			// Permission has already been granted; proceed with setting the sound
			switch (sourceType) {
				case PERMISSION_CODE_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_CODE_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_CODE_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Remembers the request and, after confirmation, opens the system screen where the user grants
	 * WRITE_SETTINGS to this package. onActivityResult with CODE_CAN_WRITE_SETTINGS_REQUEST
	 * continues from there, and declining or cancelling forgets the request.
	 */
	private void ensureWriteSettingsPermission(int sourceType, int trackIndex) {
		pendingPermissionType = sourceType;
		pendingPermissionTrack = trackIndex;

		// WRITE_SETTINGS is not considered to be a dangerous permission, so we have to ask explicitly.
		showConfirmDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open directly on this
								// app's entry.
								intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
								startActivityForResult(intent, CODE_CAN_WRITE_SETTINGS_REQUEST);
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	private void setTotalTimeText(String theTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(theTime);
		}
	}

	/**
	 * Computes primaryTint from the given colour or, for -1, from the toolbar theme's text colour;
	 * if that theme attribute is missing, the previous tint stays. accentTint is derived from
	 * primaryTint through the toolbar theme, or equals it when there is none. Transport buttons,
	 * title and times take primaryTint, and the two indicators take accentTint until their update
	 * methods retint them.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			primaryTint = color;
		}

		accentTint = primaryTint;

		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}


		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
	}

	/**
	 * False for a null URI or for the URI of the last failed stream lookup; true otherwise.
	 */
	private boolean differsFromLastError(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * The central test that gates service commands and broadcasts. It is true only with both a
	 * service and a playlist that isSamePlaylist considers equal to the service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the playlist cursor first, even if nothing can play. It then proceeds only if the
	 * adapter has an item at that index and the service is known: it hands over the whole playlist
	 * and sends a PLAY action with TRACK_INDEX. Without a binding it binds with the same intent,
	 * and onServiceConnected refreshes the UI later; otherwise the UI refreshes now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null
				, this, audioService.getClass());
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
		startService(serviceIntent);

		// Clearing trackTitleView makes updatePlayerUi take the new track's title from the
		// service.
		trackTitleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the player
	 * state and current index, in this activity's own preferences. restoreListPosition reads back
	 * only listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			// getPreferences is private to this activity and separate from PLAYLIST_PREFS.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPos);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getAnalyticsEvent();
			getString(R.string.Audio460611_activity_title);
		}
	}

	/**
	 * Every entry uses its action as group id and the row position as item id, which
	 * onContextItemSelected decodes. Track info needs a real item, and the ringtone entry appears
	 * only on devices with a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasCellularRadio()) {
				menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(TYPE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(TYPE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to localized names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int type) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

		}
		return getString(resId);
	}

	/**
	 * Called from the lookup listeners. It clears the request, then on the main thread removes the
	 * loading dialog, fills the trackInfo fields and shows the info dialog, which onPrepareDialog
	 * renders.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata data) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// With real metadata, the title gets the current song after a blank line; for
					// example, title T and song S give T, two line separators, then S. The stream
					// section lists status, listeners, peak, maximum and bitrate on separate
					// lines, and status reads online for any nonzero value. Null or the shared
					// empty() object gives just the item title and no stream section.
					if (data != null && data != TrackMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + data.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String status = data.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						String listeners = getString(R.string.metadata_current_listeners
								, data.currentListeners, data.uniqueListeners);

						String peak = getString(R.string.metadata_peak_listeners, data.peakListeners);

						String max = getString(R.string.metadata_max_listeners, data.maxListeners);

						String bitrate = getString(R.string.metadata_bitrate, data.bitrate);

						trackInfoShoutcast = status + nl + listeners + nl + peak + nl + max + nl
								+ bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so those sections stay
					// hidden. The description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastError(item.uri);
				}
			});
		}
	}

	/**
	 * Formats the title and adds, in parentheses, whichever of album, artist and year are present;
	 * for example, title T, artist A and year Y give T (A, Y). A remote item appends its URI after
	 * a space, and without a title the URI alone is used. The result is always wrapped in the
	 * listening_to string, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title;
			String album;
			String artist;
			String year;

			title = item.title;
			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist carrying the screen's name, modes and owner and hands it to the manager
	 * through setCurrentPlaylist. It asks the manager to fill it from the four resource arrays and
	 * to save it to playlistFile(). The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.action.EXPAND", null
				, getApplicationContext(), Audio460611_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460611/playlist_55";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio460611_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460611_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460611_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460611_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460611_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", playlistFile());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Asks the manager to load playlistFile(). The reply is PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMilliSeconds) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.action.LOAD", null
				, this, Audio460611_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", playlistFile());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS"
				, maxAgeMilliSeconds);
		startService(intent);
	}

	/**
	 * The intent carries only the file name. The playlist itself is handed over with
	 * setCurrentPlaylist just before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.action.SAVE", null
				, this, Audio460611_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", playlistFile());
		Audio460611_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The same file name is used for load, save and expand, and in the reload intent built for the
	 * cache action.
	 */
	private String playlistFile() { return "Audio460611_playlist.json"; }

	// Hands a newly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list differs from the screen's list but is the same playlist as the
		// new one, the current track is carried over. The service's index is kept if it still
		// points at the service's current item; otherwise the item is searched by identity, then
		// by URI. The new list then takes the service's player state and replaces the service's
		// list, while an unrelated service list is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service's index 3 no longer holds its current item and
					// that item sits at 5 in the new list, the index becomes 5. If the item is
					// found neither by identity nor by URI, the index is -1 and the new list keeps
					// its loaded index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index)
							, audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded list replaces the screen's playlist,
	 * keeps the saved shuffle and repeat modes, is synced to the service and shown. A missing
	 * saved list leads to an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before the playlist field is replaced, so it compares
				// against the old list. The service gets the new list if it had none or was on the
				// previous one.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode rMode = getRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460611_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is written back at once. The expand request already carries
					// SAVE_AFTER_EXPANDING, so the expanded branch below does not save.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode rMode = getRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460611_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460611.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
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
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * in refreshInProgress, which onCreateOptionsMenu turns into a running spinner and
	 * onSaveInstanceState keeps across rotation.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			// Started once the refresh action exists
			refreshInProgress = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar again and brings all controls in line with the service. With no
	 * service, or another playlist playing, it shows a disabled bar at 0, both times at 0:00, the
	 * no_track title and the play button. Otherwise it enables the bar; if the service is
	 * prepared, it sets the maximum to the duration, fills progress and times, and starts
	 * progressUpdater while playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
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

					// The title is taken from the service only when no view is cached yet or the
					// placeholder is shown, so an ERROR text is not overwritten. playTrack clears
					// trackTitleView to force this update.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int msecs = audioService.getCurrentPosition();
					if (msecs != -1) {
						seekBar.setProgress(msecs);

						String timeString = TimeFormatter.format(msecs);
						setCurrentTimeText(timeString);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					msecs = audioService.getDuration();
					if (msecs != -1) {
						String timeString = TimeFormatter.format(msecs);
						setTotalTimeText(timeString);
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); // start self-update
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call. Only user drags seek, and
				// only on this playlist; the label follows a drag whenever a service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onProgressChanged(SeekBar arg0, int value, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(value);
							}
							setCurrentTimeText(TimeFormatter.format(value));
						}
					}
				});

				// Play and pause follow isPlaying, so a prepared but paused session shows the play
				// button.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * One listener serves both the OK and the Cancel button, told apart by which. The cancel
	 * listener covers dismissal by cancelling, such as the back key.
	 */
	private void showConfirmDialog(String message
			, DialogInterface.OnClickListener listener
			, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reuses one Toast and only replaces its text, so repeated mode toggles update a single toast
	 * instead of queueing several.
	 */
	private void showToast(String text) {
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

	/**
	 * The last text given to setTrackTitle. It is saved across rotation and compared with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * A request to start at track 0 once the service and playlist are ready. onServiceConnected or
	 * refreshPlaylistAdapter consumes it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index from the AutoPlayTrack launch extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Both are true for expandable playlists; needRefreshAction decides whether the refresh menu
	 * item exists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Theme id from AppTheme, used to pick the app name in share text; -1 until onCreate reads it.
	 */
	int selectedIndex = -1;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * URI of the last stream whose metadata lookup returned null. differsFromLastError compares
	 * against it.
	 */
	volatile String lastErrorHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is non-null while the loading dialog is active and is
	 * saved across rotation so onPrepareDialog can start the lookup again.
	 */
	AudioItem pendingTrackInfoItem;

	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;

	private AudioService audioService;
	/**
	 * serviceBound turns true once the player connection completes. bindRequested marks a bind
	 * already issued, so onStart and playTrack do not bind twice and onStop knows to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlayerType playerType = PlayerType.STREAM;

	private int controlsBackgroundColor;
	/**
	 * Sound type (a PERMISSION_CODE) and row waiting in the permission flow, or -1 for none. They
	 * live only in memory and are not written to the saved state.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private Toast toast = null;

	/**
	 * Starting tints, replaced by applyThemeColor during onCreate.
	 */
	private int primaryTint = -536870913;
	private int accentTint = -536870913;

	/**
	 * These gate the context menu entries and the share action, and are checked again in the
	 * matching handlers of onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * lookup callbacks run their UI work there.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * This screen's cache file, passed to mergeAndDelete after the cache service switches to
	 * audio_cache.dat.
	 */
	private static final String CACHE_FILE = "Audio460611_cache.dat";
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private PlaylistLoader pendingLoad;

	/**
	 * Request code that ties the write-settings screen to onActivityResult.
	 */
	private static final int CODE_CAN_WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Used both as requestPermissions codes and as pendingPermissionType values, so
	 * onRequestPermissionsResult can tell the sound type from the code.
	 */
	private static final int PERMISSION_CODE_RINGTONE = 1;
	private static final int PERMISSION_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_CODE_ALARM_SOUND = 3;

	/**
	 * Named preferences file holding the shuffle and repeat modes. The shuffle mode is stored
	 * under the string PLAYLIST_MODE.
	 */
	private static final String PLAYLIST_PREFS = "com.mivorio.dev717264.app887919.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// For the context menu:
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 3;
	private static final int TYPE_SHARE = 4;
	private static final int TYPE_TRACK_INFO = 6;
	private static final int TYPE_CACHE = 11;
	private static final int TYPE_DOWNLOAD = 12;
	private static final int TYPE_CANCEL_DOWNLOAD = 13;
	private static final int TYPE_PLAY = 14;
	private static final int TYPE_GOTO_TRACK = 15;
	private static final int TYPE_PAUSE = 16;
	private static final int TYPE_STOP = 17;
	private static final int TYPE_RESET = 18;
	private static final int TYPE_DELETE_DOWNLOAD = 19;
}
