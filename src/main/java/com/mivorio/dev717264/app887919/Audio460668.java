/*
 * Shows one fixed audio playlist in a RecyclerView under a bar of player controls, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when those arrays need expanding, loaded or
 * expanded by the Audio460668_PlaylistManager service. The result comes back as a local broadcast,
 * and the list itself is handed over through that manager's static loaded-playlist slot. onStart
 * binds both services and registers three broadcast receivers; onStop saves, cancels background
 * work, unbinds and unregisters, so those steps must stay paired. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the activity's playlist and the service's
 * playlist. Context-menu actions set tones through SetRingtoneService after a permission chain,
 * share text, drive the cache, and fetch track metadata into dialogs 2 (info) and 3 (progress).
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
 * The activity is its own click listener for the control buttons and its own context-menu and
 * item-click listener for the playlist rows; setupTrackList hands it to the adapter for those
 * roles.
 */
public class Audio460668 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Background color of the control bar; applyColors sets it only when it is given a value other
	 * than -1.
	 */
	private int controlsColor;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with the no_track string, and it is saved in the instance state.
	 */
	private String statusText;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources need expanding by the playlist manager. It makes onStop save
	 * the playlist and onRestart reload or re-expand it, and it survives recreation through the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once, as soon as both the playlist and the service are
	 * available. onCreate always resets it to false.
	 */
	private boolean playOnLoad;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private static boolean firstLaunch = true;
	/**
	 * Records a refresh-spinner request made before the menu item existed. startRefreshSpinner
	 * clears it once the action view is expanded, and onCreateOptionsMenu retries while it is
	 * still set.
	 */
	private boolean refreshSpinning;
	/**
	 * True while info dialog 2 should be on screen. The dialog's OK and cancel handlers clear it,
	 * and it is saved so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item in the menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Shared by every instance of the activity; shouldShowAds asks it whether ads are allowed.
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live scroll
	 * view, and onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text shown in dialog 2. showTrackInfo fills them, they
	 * round-trip through the instance state, and an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being requested. onPrepareDialog for dialog 3 reads it to start a
	 * fetch, and showTrackInfo clears it once the result arrives. While it is non-null it is
	 * saved, so a recreated activity restores the request.
	 */
	AudioItem trackInfoItem;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
	 * permission answer; -1 means nothing is pending. The group number doubles as the
	 * runtime-permission request code.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	private View trackInfoView;
	/**
	 * Resolved from AppTheme in onCreate only while still -1; it picks the app name for share
	 * text.
	 */
	int themeId = -1;
	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;

	/**
	 * The metadata task now running for dialog 3. It is cancelled by onDestroy or by cancelling
	 * the progress dialog.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml treats a uri equal to this value as already seen. The value round-trips through
	 * the instance state under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Created on the thread that constructs the activity. Task callbacks post onto it so dialog
	 * work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The list on screen. Manager broadcasts can replace it, and onServiceConnected may swap it
	 * for the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * bindRequested is set when bindService is issued and serviceBound when the connection
	 * arrives. onStart binds only when both are false; onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected and may still be null afterwards,
	 * so every use is guarded.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private MenuItem refreshItem;
	private Toast toast = null;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Tint for the main controls; kept at this default until applyThemeColors works out a theme
	 * color.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when they are off, taken from the toolbar theme
	 * in applyThemeColors.
	 */
	private int secondaryColor = 0xdfffffff;

	/**
	 * The enabled flags gate the context-menu entries and the share action. All start true and
	 * nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Background pass started by cacheConnection and cancelled in onStop.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Phase of the paused-time blink. The timer flips the current-time label between visible and
	 * invisible on each tick. It is started when playback pauses and stopped by stopBlink and
	 * onDestroy.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is taken from
	 * the intent only on a fresh launch and is used once, by whichever of onServiceConnected and
	 * setupTrackList first finds both the playlist and the service present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs each time the playback service connects. It first redraws the controls from the service
	 * state, then reconciles the service's playlist with the activity's, then handles any pending
	 * auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			// Redrawn before the playlist is reconciled, so the controls reflect whatever the
			// service is already doing; a paused track of this playlist restarts the blink.
			syncPlayerUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			Playlist servicePlaylist;
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's list
				// without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// Auto-play runs only when the service is stopped, or paused on a different
				// playlist, so a paused track from this list is not restarted. Example: the
				// service is paused on this list and autoPlayTrack is 3, so nothing plays, but
				// autoPlayTrack is still reset to -1.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playOnLoad = false;
				}
				else {
					if (playOnLoad) {
						playTrack(0);
						playOnLoad = false;
					}
				}
			}

			// Icons follow the modes as read by getShuffleMode and getRepeatMode, where stored
			// preferences come first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file, folds in the per-activity file named after this class, then
	 * starts a background pass that reconciles each track's cache record.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460668_cache.dat");
			cacheTask = new CacheRefreshTask();
			// The activity reference is set before execute, because doInBackground reads it at
			// once.
			cacheTask.activity = Audio460668.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistTask = null;
		}
	};

	/**
	 * Without a menu item yet, the flag stays true so onCreateOptionsMenu can expand the action
	 * view later; with an item, the view is expanded and the flag cleared.
	 */
	private void startRefreshSpinner() {
		refreshSpinning = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The gate for broadcast handling, transport buttons and seeking. It is true only when the
	 * service, the local playlist and the same-playlist check all agree.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The Intent carries only the file name, so the playlist itself is parked in the manager's
	 * static slot, and that must happen before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.action.SAVE", null,
				Audio460668.this, Audio460668_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460668_playlist.json");
		Audio460668_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks up the seek bar again on each call and draws one of two states. When no service is
	 * bound or another playlist is playing, everything resets to an idle 0:00 with the no_track
	 * title. Otherwise the bar is enabled, and if the service is prepared its maximum, title,
	 * position and duration are copied in, with -1 from the service shown as 0:00. While the
	 * service plays, a one-second progress tick is posted.
	 */
	private void syncPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing meaningful is shown. playTrack
					// clears trackTitleView, which forces this branch so a new track's text
					// appears.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackName = audioService.getNowPlayingText();
						setTrackTitle(trackName);
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Installed again on each sync. A drag seeks the service only while this playlist
				// is active; otherwise only the time label moves.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Visibility is forced back on, because the timer may stop during an invisible phase.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when the caller asks for it and this
	 * playlist is the one playing; any other case shows play.
	 */
	private void updatePlayPauseButtons(boolean playButtonSet) {
		boolean playState = playButtonSet && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playState) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playState) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the accent color. Every other mode
	 * resets the drawable and uses the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode settingMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (settingMode) {
			case SHUFFLE:
				shuffleIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. In ALL_TRACKS the later setColorFilter call
	 * replaces the earlier one, so the accent tint is what shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode settingMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (settingMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A fixed preference file holding the PLAYLIST_MODE and REPEAT_MODE keys. Scroll position goes
	 * through getPreferences, which is per activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local list, then to the service's list, then to the icon, then saves
	 * it and shows the toast. The service's list is reshuffled only when there is no local list or
	 * its order differs from the local one, so a list already in the same order is not shuffled
	 * again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, so a menu rebuilt straight after reads the new
				// mode.
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Falls back to SEQUENTIAL when nothing is stored. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name. The result is null only
	 * when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	/**
	 * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
	 * when loading returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Unlike shuffle, the service receives repeat through its own setter rather than through its
	 * playlist; then the local list, icon and preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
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
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Defaults to OFF and, like the shuffle loader, throws if the stored name is unknown.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	/**
	 * Same fallback order as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and later comparisons
	 * still see the text.
	 */
	private void setTrackTitle(String trackName) {
		statusText = trackName;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackName);
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this cache.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A primaryColor of -1 means the accent comes from the text color of the toolbar theme; if no
	 * toolbar theme exists, the accent keeps its previous value. The secondary color is derived
	 * from the accent through that theme, or equals the accent when there is none. Then the
	 * controls are tinted: accent for the main controls and labels, secondary for the shuffle and
	 * repeat indicators.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context actionBarColor = ThemeUtils.getThemedContext(this, toolbarTheme);
				primaryColor = ThemeUtils.getTextColor(actionBarColor);
				accentColor = primaryColor;
			}
		}
		else {
			accentColor = primaryColor;
		}

		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context actionBarColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(actionBarColor, accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, then a phone radio for ringtones only. The first failing check shows a toast and
	 * returns. type is a RingtoneManager constant.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			else {
				item = null;
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			// The item, the playlist folder and the tone type go to SetRingtoneService; its
			// outcome comes back as a broadcast to SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * A missing telephony service counts as having a phone, so the ringtone option stays offered
	 * in that case.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the share line from the item. With a title, the non-empty album, artist and year
	 * follow in brackets, separated by commas, and a remote item adds its uri after a space.
	 * Example: title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)". Without a
	 * title only the uri is used; with neither, an empty string goes into the listening_to format.
	 */
	private String buildListeningText(AudioItem currentFile) {
		String titleToUse = "";

		if (currentFile != null) {
			String trackSource = currentFile.title;
			if (trackSource != null && trackSource.length() > 0) {
				String album = currentFile.album;
				String artist = currentFile.artist;
				String year = currentFile.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					trackSource += " (";
					if (haveAlbum) {
						trackSource += album;
						if (haveArtist) {
							trackSource += ", " + artist;
						}
						if (haveYear) {
							trackSource += ", " + year;
						}
					}
					else if (haveArtist) {
						trackSource += artist;
						if (haveYear) {
							trackSource += ", " + year;
						}
					}
					else if (haveYear) {
						trackSource += year;
					}
					trackSource += ")";
				}

				if (currentFile.isRemote()) {
					if (trackSource.length() > 0) {
						trackSource += " ";
					}
					trackSource += currentFile.uri;
				}

				titleToUse = trackSource;
			}
			else {
				String desc = currentFile.uri;
				if (desc != null && desc.length() > 0) {
					titleToUse = currentFile.uri;
				}
			}
		}

		return getString(R.string.listening_to, titleToUse);
	}

	/**
	 * Creates the adapter once and after that only swaps its playlist, then restores the scroll
	 * position. It then uses up autoPlayTrack or playOnLoad under the same rule as
	 * onServiceConnected: play only when the service is stopped, or paused on another playlist.
	 */
	private void setupTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460668));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isFrom = (playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused() && !isFrom;
				if (isStopped || isPaused) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playOnLoad = false;
			}
			else if (playOnLoad) {
				boolean isFrom = (playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused() && !isFrom;
				if (isStopped || isPaused) {
					playTrack(0);
				}
				playOnLoad = false;
			}
		}
	}

	/**
	 * Stores the pending action, then asks for confirmation. OK opens the system write-settings
	 * screen with request code 50, and onActivityResult continues from there. Cancel, the negative
	 * button and dismissing the dialog all clear the pending values.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingType = type;
		pendingTrack = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
			},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	/**
	 * Step two of setting a tone. The pending values are stored first so the permission callback
	 * can find the row, and the request code is the type itself (1 to 3). When storage access is
	 * already granted, the tone is set directly and the pending values are cleared; a type outside
	 * 1 to 3 does nothing.
	 */
	private void setAsWithPermission(int type, int position) {
		pendingType = type;
		pendingTrack = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio460668.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
					}
					},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			}
			else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Audio460668.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		}
		else {
			switch (type) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Moves the local current index, then plays the row's item through the service using a
	 * TRACK_INDEX extra. The item comes from the adapter, so without an adapter nothing plays;
	 * trackList must already be set. When the service is not bound yet, the play intent is also
	 * used to bind; otherwise the controls are redrawn at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem currentFile = adapter == null ? null : (AudioItem) adapter.getItem(position);
		if (currentFile != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio460668.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view forces syncPlayerUi to fetch the new now-playing
				// text.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlayerUi();
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing. The chain ends when playback
	 * stops or when onStop nulls seekBar. A -1 position is passed to the SeekBar, which clamps it
	 * to its range.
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
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to read the saved playlist file. maxAge is passed through in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent request = new Intent("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.action.LOAD", null,
				Audio460668.this, Audio460668_PlaylistManager.class);
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460668_playlist.json");
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(request);
	}

	/**
	 * Parks an empty playlist holding the current modes and owner class in the manager's static
	 * slot, then sends the resource array ids so the manager can fill it and save it afterwards. A
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent request = new Intent("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460668_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460668/playlist_108";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio460668_PlaylistManager.setLoadedPlaylist(expander.build());
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460668_track_files);
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460668_track_titles);
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460668_track_descriptions);
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460668_track_types);
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460668_playlist.json");
		request.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(request);
		startRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, as for an empty list, becomes 0. The
	 * playlist's player state and current index are written alongside it.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int savedPosition;

			savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedPosition == RecyclerView.NO_POSITION) {
				savedPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", savedPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row; 0 when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the service reports.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Installs a new list into the service while keeping its place. Callers assign playlist first,
	 * so the matches test compares the service's list with the new one. When they differ but are
	 * the same playlist, the service's current index is kept if it still points at the current
	 * item; otherwise the item is looked up in the new list, first as an item and then by uri.
	 * Example: service index -1 and current item found at 2 gives new index 2. A service holding
	 * another playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the rows show the right
				// status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Background pass that brings each track's cache record in line with the files on disk and
	 * with what the service is playing. It reads the activity's fields from a worker thread,
	 * checks for cancellation before each item, and returns whether any record changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		Audio460668 activity;

		@Override
		protected Boolean doInBackground(Void... dummy) {
			boolean refreshNeeded = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentTrack;
				if (activity.audioService != null) {
					boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is active a placeholder item is compared instead; the
					// status updates below also require isPlaylistActive.
					currentTrack = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A record marked downloaded loses that mark when caching is off
								// or its file is gone.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(url, false);
										refreshNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									refreshNeeded = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued records are sent to the download queue again only when
								// auto-download is on and the item is downloadable and not a live
								// stream.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.queueDownload(item.uri);
										}
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylistActive || !isCurrentTrack) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										refreshNeeded = true;
									}
								}
							}

							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// service; a stopped current track keeps its record.
							if (isPlaylistActive && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									refreshNeeded = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				}
				else {
					// With no service bound only the file checks run, because no track can be
					// current.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(url, false);
										refreshNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									}
									else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									refreshNeeded = true;
								}
							}
						}
					}
				}
			}

			return refreshNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean refreshNeeded) {
			// Runs on the main thread and redraws the list only when the pass finished and changed
			// something.
			if (!isCancelled() && refreshNeeded) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * A null uri never counts as new.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * One listener serves both buttons, so each caller switches on the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * May be called from a task callback, so the work is posted to the handler. infoTask and
	 * trackInfoItem are cleared first, ending the request so a saved state does not restart it.
	 * The runnable closes progress dialog 3 and opens info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String metadataStringContent = null;
					// Without metadata, meaning null or the same object that TrackMetadata.empty()
					// returns, only the item title is shown. Otherwise a non-empty song title
					// follows after a blank line, and a block lists the online status, listeners,
					// peak, maximum and bitrate.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						metadataStringContent = "";
					}
					else {
						String line = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						metadataStringContent = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + line +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = metadataStringContent;
					// Artist, album and year are blanked, so those sections stay hidden in the
					// dialog.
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
	 * One Toast is reused, so quick repeated toggles replace its text instead of stacking.
	 */
	private void showToast(String initialToastString) {
		if (initialToastString != null && initialToastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(initialToastString);
				toast.show();
			}
		}
	}

	//
	// Activity
	//
	@Override
	protected final void applyColors(final int color, int primaryColor) {
		// A color of -1 leaves the control bar background unchanged; primaryColor goes on to
		// applyThemeColors, where -1 means derive it from the theme.
		if (color != -1) {
			controlsColor = color;
			LinearLayout players = (LinearLayout) findViewById(R.id.music_controls);
			if (players != null) {
				players.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the row position;
		// onContextItemSelected reads both back. Group 6 is info, 1 to 3 are tones and 4 is share.
		// The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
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
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio460668_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460668_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Plays the playlist's current index, or track 0 with no playlist, as player type
				// 0.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio460668.this, audioService.getClass());
						int playTrack = 0;
						if (playlist != null) {
							playTrack = playlist.getCurrentIndex();
						}
						intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playTrack);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getString(R.string.Audio460668_activity_title);
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, Audio460668.this, audioService.getClass()));
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, Audio460668.this, audioService.getClass()));
					}
					break;
				}

				// With this playlist active the service skips back. Otherwise only the local
				// current index moves and the list redraws, without starting playback.
				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, Audio460668.this,
								audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(Audio460668.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				// Same split as prev: service skip when active, otherwise a manual local advance.
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, Audio460668.this,
								audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(Audio460668.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				// Toggles between SEQUENTIAL and SHUFFLE; any other mode turns shuffle off.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode settingMode = getShuffleMode();
					switch (settingMode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;

					case SHUFFLE:
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
					}
					break;
				}

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode settingMode = getRepeatMode();
					switch (settingMode) {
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

				default: {
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; -1 marks an item this activity did not add.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// The info entry only stores the item and shows progress dialog 3; onPrepareDialog starts
		// the actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					trackInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			// Tone setting is a two-step chain: write-settings access first (via the system screen
			// if missing), then storage access in setAsWithPermission, then setRingtone.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			// Shares the row's listening text as plain text, using the app name when the text is
			// empty.
			case 4: {
				if (shareContextEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String extraText = buildListeningText(item);
							if (extraText.length() == 0) {
								extraText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Downloads the item, then plays it. The play intent carries the row, player type,
			// playlist id, manager prefix and title, plus a nested PendingIntent that reloads the
			// saved playlist. New request codes from IdGenerator keep these PendingIntents apart
			// from earlier ones, since extras alone do not tell PendingIntents apart. The cache
			// service gets it directly when bound, otherwise through a DOWNLOAD intent.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
								Audio460668_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
						}
						Intent loadIntent = Audio460668_PlaylistManager.createLoadIntent(this, "Audio460668_playlist.json");
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, service);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio460668_activity_title);
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Queues a download without playing; through the bound service when there is one,
			// otherwise through a DOWNLOAD intent with AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							cacheService.queueDownload(item.uri);
						}
					}
				}
				break;
			}

			// Cancelling works only while the cache service is bound.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getString(R.string.Audio460668_activity_title);
				break;
			}

			// Pause and stop act only when the row is the service's current track in this
			// playlist.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			// For the current track, playback seeks to 0 and the cached size is reset; for any
			// other row only the size is reset, which needs the cache service. The list redraws
			// only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached copy, through a DELETE intent when the cache service is not
			// bound.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCache(item.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved only when the manager is not already saving or expanding, so two writes do not
		// overlap.
		if (playlistExpandable) {
			if (!Audio460668_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when connected or still binding. onServiceDisconnected does not fire for an
		// unbind, so the flag is cleared here.
		if (serviceBound || bindRequested) {
			// The cache connection is unbound under the playback flags because onStart binds both
			// together.
			unbindService(playbackConnection);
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

		// Cleared so the next start looks the views up again; a null seekBar also ends the
		// progress tick at its next run.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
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
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are tone types 1 to 3 from setAsWithPermission. Pending values are cleared
		// afterwards in every case, including when the code is passed to the superclass.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the write-settings screen; with access granted, the
		// stored request goes on to the storage-permission step.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingType = -1;
				pendingTrack = -1;
			}
			else {
				if (pendingType != -1 && pendingTrack != -1) {
					setAsWithPermission(pendingType, pendingTrack);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Runs on every pause, so the row and player state are stored before the activity can be
		// stopped.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled first so its callback no longer reaches this activity's
		// dialogs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// EXPANDED status leads to a fresh expansion, SAVED to a reload with a 24-hour age limit,
		// and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460668_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000); // 24 hours
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// bind to playback service
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while a bind is already pending or connected; both services are bound
		// together.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, Audio460668.this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop. broadcastManager
		// must exist already, which onCreate ensures.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The service is usually not connected yet, so this first pass shows the idle state until
		// onServiceConnected syncs again.
		syncPlayerUi();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced onto the bar with its icon, or removed when disabled.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when the list can be expanded, and a spin requested earlier
		// is applied now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the current modes; repeat defaults to the off
		// entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean supported = true;
		switch (item.getItemId()) {
			// goto_current_track always shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio460668_activity_title);
				break;
			}

			// Prefers the service's now-playing text plus a remote uri; otherwise uses the
			// playlist's current item. Falls back to the app name when both are empty.
			case R.id.share: {
				String extraText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						extraText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (extraText.length() > 0) {
							extraText += " ";
						}
						extraText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					extraText = buildListeningText(playlist.getCurrentItem());
				}
				if (extraText.length() == 0) {
					extraText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
				startActivity(intent);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					supported = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					supported = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					supported = false;
				}
				break;
			}

			// The shuffle entries apply the mode and still pass the item to the superclass.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				supported = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				supported = false;
				break;
			}

			default: {
				supported = false;
				break;
			}
		}

		return supported ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created first because onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460668_activity_title);

		// The control bar is inflated from its stub before any control is looked up; a failed
		// inflation hides the stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Setup below assumes the recycler exists, since its methods are called without a null
		// check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		trackList.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}

		boolean restoringTrackInfo = false;
		// Restores the info-dialog text, a pending metadata request, the title and the refresh
		// flags. A pending request or an open dialog marks track info as being restored.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;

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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, so a recreation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist. Expandability is worked out here only on a fresh launch, and the spinner runs
		// while it is expanding.
		if (Audio460668_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460668_track_types, R.array.Audio460668_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio460668_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460668_track_types, R.array.Audio460668_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// A max age of 0 is passed instead while a track info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L); // 24 hours
			}
			else {
				// A list that needs no expansion is built straight from the resource arrays with
				// the stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460668/playlist_108";
				expander = expander.addTracks(this, R.array.Audio460668_track_files,
						R.array.Audio460668_track_titles, R.array.Audio460668_track_descriptions, R.array.Audio460668_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				setupTrackList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when a request is in flight.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog, so the recreated dialog can scroll back
		// to it.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll offset. Both OK and cancel mark the dialog as
		// closed.
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView);
			dialog = builder
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch and drops the request.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section is shown only when its text is non-empty; the title falls back to
		// track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text has been laid out; before
							// layout the content is too short to scroll.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == 3) {
			// Starts the fetch for dialog 3. A live stream with a uri not yet seen gets a
			// StreamInfoTask; a stream already seen shows empty metadata at once. Assets are read
			// through a file descriptor and any other item remotely. Every path ends in
			// showTrackInfo, which replaces this dialog.
			final AudioItem requestItem = trackInfoItem;
			if (requestItem != null) {
				if (requestItem.type.isLiveStream()) {
					if (isNewHtml(requestItem.uri)) {
						trackInfoItem = requestItem;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(requestItem, metadata);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[] {requestItem.uri});
						return;
					}
					showTrackInfo(requestItem, TrackMetadata.empty());
					return;
				}

				trackInfoItem = requestItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						showTrackInfo(requestItem, metadata);
					}
				};

				if (requestItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						// Assets may live in a folder below the asset root.
						String assetFile = requestItem.uri;
						// Asset paths are prefixed with the playlist folder when it is non-empty.
						// Example: folder Audio460668/playlist_108 and uri a.mp3 open
						// Audio460668/playlist_108/a.mp3.
						String prefixFolder = playlist != null ? playlist.folder : "Audio460668/playlist_108";
						String assetPath;
						if (prefixFolder != null && !"".equals(prefixFolder)) {
							assetPath = prefixFolder + "/" + assetFile;
						}
						else {
							assetPath = assetFile;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
					}
					catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(requestItem, TrackMetadata.empty());
								}
							});
						}
					}
					return;
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] {requestItem.uri});
				return;
			}

			// With no item to fetch, the progress dialog is removed through a post so the removal
			// happens after showDialog has returned.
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts from the service are ignored whenever another playlist, or none, is
			// active.
			if (!isPlayingThisPlaylist()) {
				// Only state changes for this playlist are shown.
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the new title with the pause button and resets the time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					syncPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				// Paused shows play and starts the time-label blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				// Stopped resets the bar and the time, and blanks the title unless no_track is
				// already shown.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// The list redraws after any state change so row indicators follow playback.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					trackName = "";
				}
				setTrackTitle(trackName);
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title text.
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
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String broadcast = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
				// Worked out before the playlist is replaced, so it compares the service's list
				// with the old local one; a service with no list counts as a match.
				boolean syncPlayback = (audioService == null) ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist()
						.isSamePlaylist(playlist));

				// Stored modes override those read from the file.
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio460668_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The adopted list is saved back at once through the manager.
					savePlaylist();

					if (syncPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					syncPlayerUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
				// A missing or too-old saved file leads to a full expansion from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
				boolean syncPlayback = (audioService == null) ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist()
						.isSamePlaylist(playlist));

				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio460668_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no playlist was delivered.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
			}
			else if ("com.mivorio.dev717264.app887919.Audio460668.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
				String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING needs handling here: it stops the spinner started by
					// expandPlaylist.
					PlaylistStatus enumeratedStatus = PlaylistStatus.valueOf(status);
					switch (enumeratedStatus) {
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
}
