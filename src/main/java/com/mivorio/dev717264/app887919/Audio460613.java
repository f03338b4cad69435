/*
 * Runs an audio player screen that shows a playlist of tracks and controls playback through a
 * bound AudioService, with download state kept by a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio460613_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The shared fields playlist, audioService and audioCacheService are
 * filled by those broadcasts and by the two service connections, and every UI update checks them
 * for null because either side may arrive first. Bindings and receivers are set up in onStart and
 * torn down in onStop. Setting a ringtone runs a permission chain (write settings, then storage),
 * and track info runs a background task behind a progress dialog before the info dialog opens.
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

/**
 * Listens for clicks on the playback control buttons, and for taps and context menu creation on
 * playlist rows, via the adapter's two listener interfaces.
 */
public class Audio460613 extends MivorioActivity
		implements View.OnClickListener,
							PlaylistAdapter.ContextMenuListener,
							PlaylistAdapter.ItemClickListener {
	private static boolean sAutoPlayEnabled = true;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds() asks it
	 * with the key "none".
	 */
	private static MivorioActivity.AdGate sAdsHelper = new MivorioActivity.AdGate();

	/**
	 * Holds the control bar background colour; it is set only when applyColors() gets a value
	 * other than -1.
	 */
	private int backgroundColor;
	// Text currently shown as the track title.
	private String statusText;
	//------- Members set by the service connections
	private AudioService audioService;
	/**
	 * The receivers are created and registered in onStart and set back to null in onStop, so the
	 * null checks in onStart register each one only once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true when the cache service connects and false when it disconnects; nothing in this
	 * class reads it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; all three receivers register through it, so they only hear broadcasts
	 * sent through the same LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is started each time the cache service connects, and it is cancelled and cleared
	 * in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	// Components of track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied after
	 * layout in onPrepareDialog so a rotation keeps the reader's place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by populateTrackInfo, read by onPrepareDialog for dialog 2,
	 * and round-tripped through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track whose info is being fetched, if any.
	AudioItem pendingTrackInfoItem;
	/**
	 * Non-null only while a fetch behind progress dialog 3 is running; showTrackInfo, the dialog's
	 * cancel listener and onDestroy all clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write from another thread is visible to the thread that later reads it.
	 * isNewLastBadHtml compares stream URIs against it to choose between fetching stream info and
	 * showing empty metadata.
	 */
	volatile String lastBadHtml;
	// Whether the playlist is loaded or expanded by the playlist manager.
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate and again after it is consumed; while true, track 0 is played once
	 * both the playlist and the service are present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a non-configuration instance is being retained and false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when needRefreshAction
	 * is false, so the spinner methods must check it.
	 */
	private MenuItem refreshMenuItem;
	// Whether the refresh spinner should start as soon as the refresh item exists.
	private boolean refreshSpinning;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until the user taps OK or cancels; it is
	 * saved so the dialog contents survive a rotation.
	 */
	boolean showingTrackInfo;
	// Current playlist loaded from playlist manager, if any.
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader cacheHelper;
	/**
	 * These view references are looked up lazily with findViewById; onStop sets seekBar and
	 * trackTitleView to null so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A value of -1 means not resolved yet; onCreate fills it from AppTheme.getThemeId before the
	 * share fallback text uses it.
	 */
	int themeIndex = -1;
	// Operation to complete once a permission has been granted.
	private int pendingPermissionRequest = -1;
	// Track to set the sound from once a permission has been granted.
	private int pendingTrackPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Single toast instance for status messages.
	private Toast toast = null;
	//---------- Theme-related elements
	// Color for enabled buttons.
	private int activeColor = 0xDFFFFFFF;
	// Color for disabled buttons.
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound and bindRequested together keep onStart from binding twice and tell onStop
	 * whether it must unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	// Whether context menu and toolbar show these items.
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;
	// Whether the time display is shown in the next blink.
	private boolean blinkVisible = false;
	// Handler so we can do background stuff in the UI thread.
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	// Track to play as soon as possible, or -1.
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the service's playlist when the player service
	 * connects, then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The binder holds a reference to the service, and get() may give null, which the null
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Update UI to whatever state the service is in.
			updatePlaybackUi();
			// A paused service playing this playlist makes the elapsed time blink right away,
			// without waiting for the next state broadcast.
			if ((audioService != null) &&
					isCurrentPlaylistPlaying() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			// Both a playlist and a service are needed before the two can be compared; otherwise
			// only the mode icons are updated.
			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopt the service's playlist if it is the same as ours.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's own instance makes both sides share one Playlist
						// object, so index changes made here are seen by the service.
						playlist = servicePlaylist;
						// Reset the start position and turn auto-play off so that handing over the
						// playlist does not start playback by itself.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Play the desired track if we need to.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The mode icons are refreshed after the reconciliation because getShuffleMode and
			// getRepeatMode may fall back to the playlist or service that was just connected.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, this selects its cache file, merges in and deletes the file
	 * named second, then starts a CacheSyncTask to match cache records against the tracks.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460613_cache.dat");
			// The task reads the playlist and both services from its activity field in the
			// background, so that field must be set before execute().
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460613.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Dropping cacheHelper keeps no playlist loader around after the cache service goes
			// away.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Blinks the time display while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Keeps the seekbar and time display updated while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position yet, so the time text
					// shows 0:00 instead of formatting -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * When the menu does not exist yet, the request is kept in refreshSpinning and
	 * onCreateOptionsMenu calls this again once refreshMenuItem is found.
	 */
	private void startRefreshSpinner() {
		// If the refresh item doesn't exist yet, onCreateOptionsMenu() starts the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item so that a deferred spinner request cannot fire
	 * later.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Redraws the whole playback area: controls are enabled and filled from the service only when
	 * the service holds this activity's playlist; otherwise everything is reset to "no track" and
	 * 0:00.
	 */
	private void updatePlaybackUi() {
		// Looked up again on every call because onStop clears the field and the layout may not
		// contain a seek bar at all.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// The maximum is the track duration, in the same units as getCurrentPosition, so
				// progress values from the service map straight onto the bar.
				seekBar.setMax(audioService.getDuration());
				// Get rid of "no track" if we have a running AudioService.
				if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getCurrentPosition();
				final String time;
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setTimeCurrent(time);
				final int duration = audioService.getDuration();
				setTimeTotal((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Allow users to set the playback position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.format(progress));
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
		// Reached when there is no service or it plays another playlist: controls are disabled and
		// blinking stops so no stale state is shown.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setTimeCurrent("0:00");
		setTimeTotal("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		// Refreshes every row so the list no longer shows a track state from the service.
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Puts the current playlist in the manager's static slot before starting the SAVE action,
	 * naming the same JSON file that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.action.SAVE", null,
				this, Audio460613_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460613_playlist.json");
		Audio460613_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Forcing the view visible after stopping matters because the timer may stop on an invisible
	 * phase and would otherwise leave the time hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Get text for sharing a track: title with artist, album and year, plus its link.
	private String buildShareText(final AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String theArtist = item.artist;
				final String theAlbum = item.album;
				final String theYear = item.year;
				final boolean hasArtist = (theArtist != null) && (theArtist.length() > 0);
				final boolean hasAlbum = (theAlbum != null) && (theAlbum.length() > 0);
				final boolean hasYear = (theYear != null) && (theYear.length() > 0);
				// The brackets are added only when at least one of artist, album or year is
				// non-empty; the commas are inserted only between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += theArtist;
						if (hasAlbum) {
							details += ", " + theAlbum;
						}
						if (hasYear) {
							details += ", " + theYear;
						}
					} else if (hasAlbum) {
						details += theAlbum;
						if (hasYear) {
							details += ", " + theYear;
						}
					} else if (hasYear) {
						details += theYear;
					}
					title = details + ")";
				}
				// If there is a link, add it.
				result = item.isRemote()
						? ((title.length() > 0) ? title + " " : title) + item.uri
						: title;
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				result = item.uri;
			}
		}
		return getString(R.string.listening_to, result);
	}

	// Send command to playlist manager to load our playlist.
	private void loadPlaylist(final long lifespan) {
		final Intent loadIntent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.action.LOAD", null,
				this, Audio460613_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460613_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				lifespan);
		startService(loadIntent);
	}

	// Fill the track info dialog fields from an item and its stream metadata.
	private void populateTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		final String shoutcast;
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			final String lineSep = System.getProperty("line.separator");
			// With a stream song title "X", the shown title is the item title, two line separators
			// and then "X"; with an empty song title only the item title is used.
			trackInfoTitle = (metadata.getSongTitle().length() > 0)
					? item.title + lineSep + lineSep + metadata.getSongTitle()
					: item.title;
			// A non-zero status reads as online; the listener counts and the bitrate follow, one
			// per line, using the platform line separator.
			shoutcast = getString((metadata.status != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) +
					lineSep + getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
					lineSep + getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)) +
					lineSep + getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)) +
					lineSep + getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Replace the progress dialog with the track info dialog.
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog opens, and the fields
					// are filled before showDialog(2) so onPrepareDialog reads the new values.
					removeDialog(3);
					populateTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	// Change state of button to show that shuffle is on or off.
	private void updateShuffleIcon(final Playlist.ShuffleMode setting) {
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (setting) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Set the shuffle mode and optionally tell the user.
	private void setShuffleMode(final Playlist.ShuffleMode setting, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = setting;
			if (setting == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = (audioService != null)
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = setting;
			if ((setting == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(setting);
		// Store state in preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", setting.name());
				editor.commit();
			}
		}
		// A null or empty message updates the mode silently, as the options menu does.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Change state of button to show the repeat mode.
	private void updateRepeatIcon(final Playlist.RepeatMode setting) {
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (setting) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Store repeat mode and optionally tell the user.
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The same click listener gets both buttons, so callers tell OK from Cancel by the which
	 * argument; back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Show either the play or the pause button.
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean shouldPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is missing or the key is null or empty; otherwise it checks
	 * that the file at the service's path for that key exists.
	 */
	private boolean isCachedFilePresent(final String key) {
		return (audioCacheService != null) && (key != null) && (key.length() > 0) &&
				new File(audioCacheService.getItemPath(key)).exists();
	}

	/**
	 * False for a null URI; otherwise true when the URI differs from lastBadHtml, including when
	 * lastBadHtml is null.
	 */
	private boolean isNewLastBadHtml(final String uri) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	// Ask for storage permission, then set the sound.
	private void requestStoragePermission(final int pendingRequest, final int trackPosition) {
		pendingPermissionRequest = pendingRequest;
		pendingTrackPosition = trackPosition;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Explain the need before asking if the system says so.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK asks for the permission with the stored request code; Cancel, any other
				// button or dismissal drops the pending request.
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460613.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackPosition = -1;
								return;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingRequest);
			return;
		}
		// Permission is already granted.
		switch (pendingRequest) {
			case 1:
				setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	// Bring the user to the system page to allow writing system settings; the result
	// comes back in onActivityResult().
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// Hands a freshly loaded playlist to the service. If the service holds a different
		// playlist than the loaded one, nothing changes. Otherwise the service's current track is
		// carried over when the service copy no longer matches our playlist, and the service's
		// player state is copied before the handover.
		if ((audioService != null) && (loadedPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Recover the current track from the service playlist.
					int currTrack = servicePlaylist.getCurrentIndex();
					if ((currTrack == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(currTrack), audioService.getCurrentItem())) {
						final AudioItem itemToFind = audioService.getCurrentItem();
						if (itemToFind != null) {
							currTrack = loadedPlaylist.indexOf(itemToFind);
							if (currTrack == -1) {
								currTrack = loadedPlaylist.indexOfUri(itemToFind.uri);
							}
						} else {
							currTrack = -1;
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(currTrack)) {
						loadedPlaylist.setCurrentIndex(currTrack);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service has no playlist yet, so the service then gets the
			// loaded list as its first playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Show a status message, reusing a single toast.
	private void showToast(final String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				// Reusing one toast lets a new message replace the text of the shown one instead
				// of queueing more toasts.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending request, then asks the user to open the system page for writing settings
	 * for this package with request code 50; onActivityResult continues to the storage step.
	 * Cancel or dismissal drops the request.
	 */
	private void requestSettingsPermission(final int pendingRequest, final int trackPosition) {
		pendingPermissionRequest = pendingRequest;
		pendingTrackPosition = trackPosition;
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						Audio460613.this.startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackPosition = -1;
						return;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private void setTimeTotal(final String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * A colour of -1 means derive the active colour from the toolbar theme's text colour; if that
	 * theme attribute is missing, activeColor keeps its previous value. Inactive buttons use a
	 * secondary colour derived from the active one when the toolbar theme exists, or the active
	 * colour otherwise.
	 */
	private void updateUiThemeColorInternal(final int color) {
		int choiceColor = color;
		if (choiceColor == -1) {
			final int toolBarIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolBarIndex != 0) {
				choiceColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolBarIndex));
				activeColor = choiceColor;
			}
		} else {
			activeColor = choiceColor;
		}
		// By default, inactive buttons have the same color as active ones.
		inactiveColor = activeColor;
		final int index = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (index != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, index),
					activeColor);
		}
		ImageView tintedView = (ImageView) findViewById(R.id.play);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView) findViewById(R.id.pause);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		tintedView = (ImageView) findViewById(R.id.prev);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView) findViewById(R.id.next);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat are tinted inactive here; updateModeIcons retints whichever mode is
		// on.
		tintedView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (tintedView != null) {
			tintedView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView) findViewById(R.id.indicator_repeat);
		if (tintedView != null) {
			tintedView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	// Start the service that sets the track as ringtone, notification or alarm sound.
	private void setAsRingtone(final int trackPos, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackPos) ? playlist.getItem(trackPos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without telephony can't have a ringtone.
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTimeCurrent(final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Sets the current index before handing the playlist to the service, so the service receives
	 * it with the new position, then sends a play intent carrying the index. Nothing happens if
	 * there is no adapter, no item at that index or no service.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// If we aren't bound, bind so we know when new track info comes in
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Display what's currently playing or a status message.
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Human-readable name of a ringtone type.
	private String getRingtoneTypeName(final int ringtoneType) {
		final int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Send command to playlist manager to expand our playlist.
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460613_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio460613/playlist_57";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio460613_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		expandIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460613_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460613_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460613_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460613_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460613_playlist.json");
		expandIntent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
	 * saved scroll position, then runs the same auto-play rules as the service connection. With
	 * nothing pending it returns early, leaving autoPlayPending false.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio460613));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Start playing the requested track if the service isn't busy with another playlist.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				final boolean lastWasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// An explicit track plays only when the service is stopped, or paused on another
				// playlist, so a track already playing from this list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !lastWasPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				final boolean lastWasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !lastWasPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns the seek bar and elapsed time to zero without changing the total time or the title.
	 */
	private void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * A named preferences file shared with any code using the same name; it holds the shuffle and
	 * repeat modes, while list position goes to this activity's own getPreferences() file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}

	// Repeat mode from preferences, playlist or service.
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	// Shuffle mode from preferences, playlist or service.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		return (prefs != null)
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		return (prefs != null)
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// Save current list position and player state.
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Whether the service is playing the playlist shown here.
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime grant is needed to write system settings, so the check passes on
	 * older versions.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	// Whether the device has telephony and so can have a ringtone.
	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Keep the music controls in sync with a theme change.
	@Override
	protected final void applyColors(final int background, final int menuBackground) {
		if (background != -1) {
			backgroundColor = background;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}
		updateUiThemeColorInternal(menuBackground);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasTelephony()) {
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

	// Pages the user can go to from this one.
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
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getString(R.string.Audio460613_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460613_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return sAdsHelper.isAllowed(this, "none");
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

	// Result of the request to write system settings.
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackPosition != -1)) {
					requestStoragePermission(pendingPermissionRequest, pendingTrackPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// The playlist is handed over before the play intent so the service starts
						// from this screen's list even if it was holding another.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
								(playlist != null) ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						getAnalyticsEventName();
						getString(R.string.Audio460613_activity_title);
					}
				}
				break;
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				case R.id.prev: {
					if (isCurrentPlaylistPlaying()) {
						startService(new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						startService(new Intent(audioService.getNextAction(), null, this,
								audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
				case R.id.indicator_repeat: {
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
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

	// Handle a context menu item for a particular track.
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackPos = item.getItemId();
		if (trackPos == -1) {
			return super.onContextItemSelected(item);
		}
		final int type = item.getGroupId();
		switch (type) {
			case 6: {
				// Show track info.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackPos);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
			}
			break;
			case 1:
				// Without write-settings access the settings page comes first; onActivityResult
				// then resumes with the storage permission step.
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackPos);
					} else {
						requestSettingsPermission(1, trackPos);
					}
				}
				break;
			case 2:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackPos);
					} else {
						requestSettingsPermission(2, trackPos);
					}
				}
				break;
			case 3:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackPos);
					} else {
						requestSettingsPermission(3, trackPos);
					}
				}
				break;
			case 4: {
				// Share the track.
				if (showShareItem) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(trackPos);
						if (selectedItem != null) {
							String message = buildShareText(selectedItem);
							// Falls back to a message naming the app when the built share text is
							// empty.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppTheme.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;
			case 11: {
				// Download the track and play it when done.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackPos);
					if ((selectedItem != null) &&
							selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents whose intents differ only in extras and share a request
						// code match the same system record.
						final int cacheSerialNum = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = selectedItem.title;
						final Intent intent = new Intent(
								"com.mivorio.dev717264.app887919.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackPos);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
									currentPlaylist.playlistId);
						}
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
								Audio460613_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
						}
						final Intent loadIntent = Audio460613_PlaylistManager.createLoadIntent(this,
								"Audio460613_playlist.json");
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// The cache service starts playback with this once the download is done.
						final PendingIntent pending = PendingIntent.getService(this, cacheSerialNum, intent, 0);
						if (pending != null) {
							// With a bound cache service the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service with the same
							// auto-play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, pending);
							} else {
								final Intent startDownloadIntent = new Intent(
										"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startDownloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
										selectedItem.uri);
								startDownloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY",
										true);
								startDownloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
										pending);
								startService(startDownloadIntent);
							}
							getAnalyticsEventName();
							getString(R.string.Audio460613_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case 12: {
				// Queue the track for download.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackPos);
					if ((selectedItem != null) &&
							selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							final Intent intent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
									selectedItem.uri);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}
			}
			break;
			case 13: {
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem selectedItem = playlist.getItem(trackPos);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
			}
			break;
			// Both groups simply play the chosen track.
			case 14:
			case 15:
				playTrack(trackPos);
				getAnalyticsEventName();
				getString(R.string.Audio460613_activity_title);
				break;
			case 16: {
				// Pause and stop are sent only when the service holds this playlist and the chosen
				// track is its current one, so acting on another row has no effect.
				if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackPos)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case 17: {
				if ((audioService != null) &&
						(playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackPos)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case 18: {
				// Rewind the track to its start.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackPos)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackPos), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackPos), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				// Delete the cached file.
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackPos);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							final Intent intent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
									selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(selectedItem.uri);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the layout and the controls, restores saved state, reads auto-play only on a fresh
	 * start, then gets the playlist: loaded through the manager when expandable, built from the
	 * resource arrays otherwise, or left to a manager broadcast when the manager is already busy.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460613_activity_title);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its own layout. Later lookups of
			// R.id.music_controls therefore depend on that layout.
			stub.setInflatedId(View.NO_ID);
			// When inflation gives nothing, the stub is hidden so no empty space is left.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Set up the list of tracks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}
		// Whether track info is being shown or fetched.
		boolean trackInfoActive;
		// Restores what onSaveInstanceState wrote; a saved pending item means a fetch was running,
		// so track info counts as active and the playlist is loaded with zero maximum age below.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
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
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh start so that a recreated activity does not play the requested
			// track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio460613_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460613_track_types,
					R.array.Audio460613_track_files);
			// Only expandable playlists are loaded by the playlist manager.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist from disk if it is at most a day old.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio460613/playlist_57";
				final Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
						R.array.Audio460613_track_files,
						R.array.Audio460613_track_titles,
						R.array.Audio460613_track_descriptions,
						R.array.Audio460613_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		} else {
			// With no saved state, the expandable flags are worked out from the resources;
			// otherwise they were just restored. The spinner starts only if the manager is
			// expanding rather than loading.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460613_track_types, R.array.Audio460613_track_files);
			}
			if (Audio460613_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Lets the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 derives the control colours from the toolbar theme.
		updateUiThemeColorInternal(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			final MenuItem item = menu.findItem(R.id.share);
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
			// Start the spinner if it was requested before the menu existed.
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean completed;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				completed = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding so refreshPlaylistView can scroll
				// back to it when the new list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getString(R.string.Audio460613_activity_title);
				completed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					completed = true;
					break;
				}
				completed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					completed = true;
					break;
				}
				completed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					completed = true;
					break;
				}
				completed = false;
				break;
			// Builds the share text from the service's now-playing text plus the URI for remote
			// items when the service is prepared, or else from the playlist's current item; it
			// falls back to naming the app when the text is empty.
			case R.id.share: {
				// Build a message telling what the user is listening to.
				String message = "";
				if ((audioService != null) && audioService.isPrepared()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0)
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildShareText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				completed = true;
			}
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				completed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				completed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				completed = true;
				break;
			default:
				completed = false;
				break;
		}
		return completed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Start the task that fetches the track info.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Use the stream's metadata.
					if (isNewLastBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						final StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingTrackInfoItem = item;
				final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						// Assets may live in the playlist's folder.
						final String uri = item.uri;
						// Example: folder "F" and URI "a.mp3" open "F/a.mp3"; a null or empty
						// folder opens the URI as given.
						final String folder = (playlist != null) ? playlist.folder : "Audio460613/playlist_57";
						final String assetPath = (folder != null) && !"".equals(folder)
								? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (final IOException exception) {
						exception.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] {item.uri});
				return;
			}
			// With no item to fetch, removal of the progress dialog is posted to the handler
			// rather than done during its own preparation.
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

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Check the current shuffle mode.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				final MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Check the current repeat mode.
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatState = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatState) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Audio460613_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service unless we are bound or binding already.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent(
					"com.mivorio.dev717264.app887919.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			// Both services are bound together here, and onStop unbinds both.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio460613_PlaylistManager.isSavingOrExpanding(this)) {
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
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts and takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	// Receives the results of the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Hand the playlist to the service only if it plays ours or none.
				final boolean isServicePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap so that the stored preferences, not the values in
				// the loaded file, win.
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio460613_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if ((audioService != null) &&
							isCurrentPlaylistPlaying() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Playlist not loaded, so go expand it
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean isServicePlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio460613_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			if (!"com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev717264.app887919.Audio460613.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra(
						"com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives nothing in this class; it is never registered here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receives playback state, position and title changes from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					// Stopping resets the position and blanks the title unless it shows "no
					// track", so a finished track's name does not linger.
					case Stopped:
						resetPosition();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Blank the title unless it shows "no track".
						if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track))) {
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
				// Update track items to show status changes.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
				return;
			}
			// An empty or missing text becomes "no track"; while the service is stopped a real
			// title is blanked, unless "no track" is currently shown.
			if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if ((title != null) && (title.length() != 0)) {
					// Hide the title while stopped unless "no track" is shown.
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
				return;
			}
			// Only ERROR broadcasts reach this branch, and their message replaces the title;
			// TRACK_CHANGED and unknown actions do nothing.
			if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Synchronizes cache records with our tracks and updates their state.
	final class CacheSyncTask extends AsyncTask {
		Audio460613 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false; // Whether we changed any records
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean streamingEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service holds this playlist its current item is compared with each
					// track; otherwise AudioItem.empty() stands in so that no track counts as
					// playing.
					final boolean streamingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem streamItem = streamingCurrent
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int tracks = activity.playlist.size();
					for (int i = 0; (i < tracks) && !isCancelled(); i++) {
						final AudioItem inItem = activity.playlist.getItem(i);
						if (inItem != null) {
							final String key = inItem.uri;
							final boolean trackIsPlaying = inItem.isSameAs(streamItem);
							if (activity.audioCacheService.hasCacheItem(key)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								// A record marked downloaded whose file is gone, or with caching
								// off, is unmarked; a DOWNLOADED state without the flag is either
								// confirmed by the file or reset to NONE.
								if (cacheItem.downloaded) {
									// Drop the record if the cached file is gone.
									if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(key, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-stream tracks are
								// queued again; otherwise a PLAYING or STREAMING mark on a track
								// that is not the current one is changed to STOPPED.
								if (streamingEnabled && (state == CacheItem.CacheState.QUEUED)) {
									// Live streams can't be downloaded.
									if (inItem.isDownloadable() && !inItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(inItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) && (!streamingCurrent || !trackIsPlaying)) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// Show the current track as playing or paused.
							if (streamingCurrent && trackIsPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Sync tracks without updating playing or paused tracks.
					final int len = activity.playlist.size();
					for (int i = 0; (i < len) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (activity.audioCacheService.hasCacheItem(key)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}
			return dirty;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Skips the redraw if the task was cancelled or the activity has no list view.
			final Boolean dirty = (Boolean) result;
			if (!isCancelled() && dirty && (activity.recyclerView != null)) {
				// Update the icons.
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
