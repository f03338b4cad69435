/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, mirrors a bound AudioService
 * in a control bar, and offers per-row actions for ringtones, sharing, track info and cached
 * downloads. The playlist is either built straight from array resources in onCreate or obtained
 * from Audio460724_PlaylistManager, which receives LOAD, SAVE and EXPAND intents and answers with
 * local broadcasts that PlaylistManagerReceiver handles. Playback commands reach the service as
 * startService intents. AudioServiceReceiver updates the seek bar, title and play/pause buttons
 * only while the service is playing this activity's playlist. onStart binds the playback and cache
 * services and registers three receivers, and onStop undoes all of it, so the service fields can
 * be null between those calls. Shuffle and repeat modes are stored in shared preferences, and
 * whenever those preferences can be read, the stored mode wins over the playlist's own.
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
 * Receives clicks from the control bar buttons, and row taps and row context-menu requests from
 * PlaylistAdapter; onCreate, onCreateItemContextMenu and refreshList register this instance as
 * those listeners.
 */
public class Audio460724 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;

	/**
	 * Static, so a single gate is shared by all instances of this screen; shouldShowAds asks it
	 * with the key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Background color kept from applyColors so it can be applied to the inflated music_controls
	 * bar.
	 */
	private int controlsBackground;
	/**
	 * Last text passed to setTrackTitle, recorded even when the title view is missing. It is saved
	 * as "StatusText", restored in onCreate, and compared with the no_track string to decide
	 * whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * Taken from the binder in playbackConnection. It is null until the first connection and again
	 * after onDestroy, so callers check it before use.
	 */
	private AudioService audioService;
	/**
	 * Color for the play, pause, previous and next buttons, the title and time texts, and an
	 * active shuffle or repeat indicator. applyThemeColors replaces this starting value.
	 */
	private int primaryColor = -536870913;
	/**
	 * Color for inactive shuffle and repeat indicators. applyThemeColors derives it from
	 * primaryColor through the toolbar theme, or sets it equal to primaryColor when that theme
	 * attribute does not resolve.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Non-null exactly while registered with broadcastManager. onStart registers it only when null
	 * and onStop unregisters and clears it, so it cannot be registered twice.
	 */
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Set in cacheConnection's callbacks; cacheService itself is what the context-menu code checks
	 * before using the cache service directly.
	 */
	private boolean cacheServiceBound;
	/**
	 * Instance of the cache service from its binder. When it is null, the cache actions fall back
	 * to sending DOWNLOAD or DELETE intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcast manager that every receiver of this screen is registered with, so they only
	 * hear broadcasts sent inside the app.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Started anew each time the cache service connects and cancelled in onStop, so a finished or
	 * stopped screen does not keep scanning the playlist.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, saved as "TrackInfoScrollY" and reapplied by
	 * a posted scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2. They are saved and restored under
	 * matching "TrackInfo..." keys so the dialog can be rebuilt after recreation without fetching
	 * again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched; non-null means a fetch is in progress. It is saved
	 * as "GettingTrackInfo", and a restored value makes onCreate treat track info as loading.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch, if any. Progress dialog 3 cancels it, onDestroy cancels it, and it is
	 * cleared once a result arrives or the fetch fails.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by hasChanged, saved as "LastBad7Html" and restored in onCreate. A live stream
	 * whose URI equals it is shown with empty metadata instead of being queried. It is volatile,
	 * so reads on any thread see the latest write.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources can be expanded into a playlist. It selects the manager-based
	 * LOAD/EXPAND path, and makes onStop save the playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no requestedTrack is pending, the next service connection or refreshList plays
	 * track 0. onCreate clears it.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;

	/**
	 * The list of tracks. Its adapter is a PlaylistAdapter created in refreshList, and many
	 * handlers call notifyDataSetChanged on it after state changes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu has none.
	 * startRefreshing and stopRefreshing expand and collapse its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * True if the refresh animation should start as soon as the refresh menu
	 * item is available.
	 */
	private boolean refreshing;

	/**
	 * True if the refresh action is shown in the options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * True while track info dialog 2 should be shown. Its buttons and its cancel clear it, and it
	 * is saved so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It can be replaced by the manager's loaded or expanded
	 * playlist, or by the service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * The seek bar and title views are looked up lazily and set to null in onStop (the title view
	 * also in playTrack), so the next use finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme has not been resolved yet; onCreate then fills it from AppTheme. It is
	 * used to get the app name for share text.
	 */
	int themeRes = -1;

	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (row position) keep a
	 * set-sound request alive across permission prompts and the settings screen. -1 means none,
	 * and both are cleared together.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind in flight, so
	 * onStart does not bind twice and onStop knows to unbind even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These switches decide which context-menu entries are offered and handled, and whether the
	 * share action is kept in the options menu.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean allowShareMenu = true;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start; -1 means none. It is consumed
	 * once both the playlist and the service are available, in onServiceConnected or refreshList,
	 * and then reset to -1.
	 */
	private int requestedTrack = -1;

	@Override
	protected boolean shouldShowAds() {
		// Ads are shown when the shared gate allows them for the key "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio460724_activity_title);
	}

	/**
	 * A background of -1 means none was given, so the controls keep their current color. The
	 * foreground goes to applyThemeColors, where -1 means take the color from the toolbar theme.
	 */
	@Override
	protected void applyColors(int backgroundColor, int foregroundColor) {
		// If a color was specified use it.
		if (backgroundColor != -1) {
			// Save the specified background color for later.
			controlsBackground = backgroundColor;

			// Update the music controls if it was inflated
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			// The controls bar may not have been inflated yet; its color is saved either way.
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackground);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void reloadAds() {
		super.reloadAds();
		AdManager.showContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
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
	 * Whether the next blink tick shows or hides the current time; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * While playback is paused, this timer flashes the current time text. It starts on the Paused
	 * state, and stopBlink and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper. Fetch
	 * listeners use it to reach the UI from the thread they are called on.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and current time once, then posts itself again after 1000 ms while the
	 * service is playing. This keeps the bar moving without broadcasts; the loop ends by itself
	 * once playback stops or the service goes away.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// -1 means the service reports no position, so the label is reset to "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// The repost happens only while playing, so pausing or stopping ends the chain.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Starts the rotating progress indicator on the refresh item, or marks it
	 * to be started as soon as the menu item is ready.
	 */
	private void startRefreshing() {
		// Shows the progress view in the refresh item. The flag is cleared because the request has
		// now been carried out.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		} else {
			// This makes sure we'll start the animation as soon as
			// the menu item is ready.
			refreshing = true;
		}
	}

	/**
	 * Stops the rotating progress indicator if any.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}

	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service. If
	 * there is no service, or it is not playing this playlist, everything is reset to an idle "no
	 * track" state. Otherwise the bar is sized to the track, and a fresh listener routes user
	 * drags to seekTo.
	 */
	private void updateControls() {
		// Idle branch, also taken when the service plays some other playlist, so that playlist's
		// progress never appears here.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			if (seekBar != null) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingState(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				// Rows are redrawn so no row keeps a now-playing highlight.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			return;
		} else {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
			if (seekBar != null) {
				seekBar.setEnabled(true);
				// Duration and position are only read once the service reports the track as
				// prepared; before that the bar simply stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when there is no view reference yet, or when
					// nothing or "no track" is shown. This keeps an error message or a stream
					// title that arrived by broadcast.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime;
					String totalTime;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int length = audioService.getDuration();
					// A duration of -1 (unknown) shows as "0:00"; for example, 185000 ms is passed
					// to TimeFormatter instead.
					totalTime = length != -1 ? TimeFormatter.format(length) : "0:00";
					setTotalTime(totalTime);
					// Starts the one-second progress loop in progressRunnable.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Only changes made by the user are acted on,
				// and a seek is sent only while the service plays this playlist; otherwise just
				// the label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				setPlayingState(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager service to write the playlist to "Audio460724_playlist.json", the
	 * same file loadPlaylist reads and expandPlaylist saves to.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.action.SAVE",
				null,
				this,
				Audio460724_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460724_playlist.json");
		// The playlist is handed over through the manager's static setter, not inside the intent,
		// and this happens before the service is started.
		Audio460724_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds share text for one item. A titled item becomes "title (album, artist, year)" with
	 * only the parts that exist; for example, title "Song", album "A", no artist and year "1999"
	 * give "Song (A, 1999)". A remote item gets its URI appended after a space. An untitled item
	 * uses its URI alone. The result is wrapped in the listening_to string.
	 */
	private String describe(AudioItem item) {

		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumTitle = item.album;
				String artist = item.artist;
				String recordingYear = item.year;

				// Determine which of album title, artist name and recording
				// year are present.
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasRecordingYear = recordingYear != null
						&& recordingYear.length() > 0;

				// Append the album title, artist name and recording year to the
				// track title if we have any of them
				if (hasAlbum || hasArtist || hasRecordingYear) {
					description = title + " (";
					if (hasAlbum) {
						description += albumTitle;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasRecordingYear) {
							description += ", " + recordingYear;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasRecordingYear) {
							description += ", " + recordingYear;
						}
					} else if (hasRecordingYear) {
						description += recordingYear;
					}
					description += ")";
				} else {
					description = title;
				}

				// For remote items the URI is added, so whoever receives the text can reach the
				// stream.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Triggers an attempt to load the saved playlist. If this fails the
	 * playlist will be expanded from the track resources.
	 */
	private void loadPlaylist(long maxAgeMs) {
		// The LOAD request names the same file as savePlaylist and passes maxAgeMs as the maximum
		// age of the saved copy. onCreate passes 0 while track info is involved and one day
		// otherwise; onRestart passes one day.
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.action.LOAD",
				null,
				this,
				Audio460724_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460724_playlist.json");
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMs);
		startService(intent);
	}

	/**
	 * Called from fetch listeners, possibly off the main thread. It clears the fetch fields at
	 * once, then posts the UI work: it closes progress dialog 3, formats any metadata into the
	 * info strings and shows info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastStatus;
					// TrackMetadata.empty() is compared by reference as the marker for "no data",
					// so only real results are formatted.
					if (metadata != null
							&& metadata != TrackMetadata.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");

						// Format the metadata
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title
								+ lineSeparator + lineSeparator
								+ metadata.getSongTitle() : item.title;
						// A non-zero status counts as online. The listener counts, peak, maximum
						// and bitrate then follow on separate lines.
						String status = metadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						shoutcastStatus = status
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ lineSeparator
								+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ lineSeparator
								+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ lineSeparator
								+ getString(
										R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastStatus = "";
					}

					trackInfoShoutcast = shoutcastStatus;
					// This path gets no artist, album or year, so those are blanked and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog, because onPrepareDialog only fills the
					// view while it is true.
					showingTrackInfo = true;
					Audio460724.this.showDialog(2);
					hasChanged(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primaryColor. SEQUENTIAL resets the drawable
	 * and tints it secondaryColor. Any other value also resets the drawable and returns early
	 * after applying secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int resId;
		int color;

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}

		switch (mode) {
		case SHUFFLE:
			color = primaryColor;
			break;
		case SEQUENTIAL:
			resId = R.drawable.ic_shuffle_black_24dp;
			button.setImageDrawable(getResources().getDrawable(resId));
			color = secondaryColor;
			break;
		default:
			resId = R.drawable.ic_shuffle_black_24dp;
			button.setImageDrawable(getResources().getDrawable(resId));
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, refreshes the
	 * indicator, stores the mode name under "PLAYLIST_MODE", and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Apply the mode to the activity's playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Apply the mode to the service's playlist as well.
		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the list
				// shuffled above. When both are the same object, which happens after
				// onServiceConnected adopts the service's playlist, this avoids a second shuffle.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Store the state for the next session.
		SharedPreferences prefs = prefs();
		// commit writes synchronously, so the mode is on disk before currentShuffleMode reads it
		// back.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK uses its own drawable. OFF and unknown values use the plain repeat drawable in
	 * secondaryColor. ALL_TRACKS ends up tinted primaryColor by the filter set after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image;
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image == null) {
			return;
		}
		int resId;
		int color;
		switch (mode) {
		case ALL_TRACKS:
			resId = R.drawable.ic_repeat_black_24dp;
			image.setImageDrawable(getResources().getDrawable(resId));
			color = ThemeUtils.resolveColor(
					this,
					com.mivorio.dev717264.app887919.R.attr.colorPrimary);
			image.setColorFilter(color);
			color = primaryColor;
			break;
		case ONE_TRACK:
			resId = R.drawable.ic_repeat_one_black_24dp;
			image.setImageDrawable(getResources().getDrawable(resId));
			color = primaryColor;
			break;
		case OFF:
			resId = R.drawable.ic_repeat_black_24dp;
			image.setImageDrawable(getResources().getDrawable(resId));
			color = secondaryColor;
			break;
		default:
			resId = R.drawable.ic_repeat_black_24dp;
			image.setImageDrawable(getResources().getDrawable(resId));
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Passes the mode to the service and the playlist, refreshes the indicator, and stores the
	 * name under "REPEAT_MODE" for currentRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Store the state for the next session.
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both buttons report to the given click listener, which tells them apart by the which
	 * argument. The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveButtonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(
				this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, positiveButtonListener)
						.setNegativeButton(android.R.string.cancel, positiveButtonListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	private void setPlayingState(boolean isPlaying) {
		// The play state is forced off unless the service is playing this playlist, so another
		// playlist's playback never shows a pause button here.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			// Play and pause share one spot, so exactly one of the two is visible when both views
			// exist.
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; null is never treated as changed.
	 */
	private boolean hasChanged(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once with empty text and then reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Request types: 1 ringtone, 2 notification sound, 3 alarm sound.
	private void ensureWritePermission(int type, int position) {
		// The request is stored first, so the rationale dialog and the permission callback know
		// what to apply. The requestCode used below is the type, which onRequestPermissionsResult
		// maps back to a sound type.
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation is shown first and the
			// request is only made if the user accepts. Declining or cancelling clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio460724.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// If the user taps next to the dialog we'll get this
						// callback.
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission is already held, so the type maps directly: 1 to
			// RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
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

			// The request has been dispatched, so nothing stays pending.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the user to open the system screen for changing settings. Accepting starts it with
	 * request code 50, and onActivityResult continues with ensureWritePermission if access was
	 * granted.
	 */
	private void requestSettingsPermission(final int type, final int position) {
		pendingType = type;
		pendingIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// If the user taps next to the dialog we'll get this
				// callback.
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * An input of -1 takes the text color of the toolbar theme, if that attribute resolves; any
	 * other value is used as is. The colors are then applied to each control found in the layout.
	 */
	private void applyThemeColors(int inputColor) {
		int resId;
		if (inputColor == -1) {
			resId = ThemeUtils.getAttrResourceId(this,
					com.mivorio.dev717264.app887919.R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = inputColor;
		}

		// The secondary color falls back to the primary one when the toolbar theme attribute is
		// missing.
		secondaryColor = primaryColor;
		resId = ThemeUtils.getAttrResourceId(this,
				com.mivorio.dev717264.app887919.R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * row holds an item, that it is not a live stream, and that ringtones are only set on devices
	 * with a phone radio. It then starts SetRingtoneService with the item, the playlist folder and
	 * the sound type.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									soundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type needs a phone radio; notification and alarm sounds are
				// still allowed without one.
				if (!isCellularCapable()
						&& type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The outcome comes back as the RINGTONE_SET or ERROR broadcast that
				// SetRingtoneReceiver is registered for.
				Intent intent = new Intent(
						this,
						SetRingtoneService.class);
				intent.putExtra(
						"com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
						item);
				intent.putExtra(
						"com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra(
						"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
						type);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Sets the playlist's current index, checks that the adapter has an item at that position,
	 * hands the playlist to the service with autoplay off and start position 0, and sends a play
	 * intent carrying the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter;
		AudioItem item = null;
		// The item is read from the adapter, so a position the list cannot show plays nothing.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
					position);

			startService(intent);

			// Clearing the view reference makes updateControls take the service's now-playing text
			// for the new track.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent, and
			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(
						intent,
						playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so it can still be saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
	 * IllegalArgumentException; setRingtone's callers pass only the three types handled here.
	 */
	private String soundTypeName(int type) {
		int nameStringRes;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameStringRes = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameStringRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameStringRes = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameStringRes);
	}

	/**
	 * The connection to the audio playback service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Gets the service through the binder's reference and refreshes the controls. It then
		// reconciles playlists: an empty service gets this playlist, while a service holding the
		// same playlist has its instance adopted, so the list and the service share one object.
		// Finally it plays any requested or pending track.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the audio service; get its instance from the binder.
			ServiceBinder binder = (ServiceBinder) service;
			// The result is null-checked below before the service is used.
			audioService = (AudioService) binder.serviceRef
					.get();
			serviceBound = true;
			updateControls();

			// Resumes the blinking time if the service was left paused on this playlist.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the playlists differ, nothing is handed over here, so the service keeps
					// its own playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A requested track plays only if the service is stopped, or paused on a different
				// playlist. Either way the request is consumed, so a later connection does not
				// replay it.
				if (requestedTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(requestedTrack);
					}
					requestedTrack = -1;
					startPlaybackPending = false;
				} else {
					if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
			// The indicators are refreshed last, since the service may now provide the modes when
			// no playlist exists.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Switches the service to "audio_cache.dat" and merges in and deletes the per-screen
		// "Audio460724_cache.dat", then starts CacheSyncTask. The merge comes first, so the sync
		// sees the combined cache entries.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460724_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460724.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(
				this);

		setActivityTitle(R.string.Audio460724_activity_title);

		// The controls live in a ViewStub inflated with music_controls. NO_ID keeps the id from
		// the inflated layout instead of taking one from the stub.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(android.view.View.NO_ID);
			View view = musicControlStub.inflate();
			// If inflating failed, take the stub out of the layout.
			if (view == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// The control buttons share onClick, which tells them apart by view id.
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

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeRes == -1) {
			themeRes = AppTheme.getThemeId(this);
		}

		boolean loadingTrackInfo;
		// Restores the state written by onSaveInstanceState. A non-null trackInfoItem means a
		// fetch was in flight, so the load further down is treated as track-info related.
		if (savedInstanceState != null) {
			loadingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = loadingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				loadingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt(
							"TrackInfoScrollY",
							0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These restore whether the refresh spinner was waiting for the menu, whether the
			// refresh action is shown, and which playlist path was in use.
			refreshing = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			loadingTrackInfo = false;
		}

		Intent intent = getIntent();
		// The requested track is only read on a fresh start, so rotating the screen does not
		// replay it.
		if (intent != null && savedInstanceState == null) {
			requestedTrack = intent.getIntExtra(
					"AutoPlayTrack",
					-1);
			intent.getBooleanExtra(
					"fromNotification",
					false);
		}
		startPlaybackPending = false;

		// See if we have a playlist manager loaded
		boolean usePlaylistManager = Audio460724_PlaylistManager.isLoading(this);
		if (usePlaylistManager) {
			if (savedInstanceState == null) {
				// On a fresh start, expandability is computed here, and the refresh action is
				// offered only for expandable resources.
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio460724_track_types,
						R.array.Audio460724_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Show the refresh progress while the manager is busy.
			if (Audio460724_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio460724_track_types,
					R.array.Audio460724_track_files);
			// Resources that cannot be expanded are turned into the playlist directly, with the
			// stored shuffle and repeat modes, and shown right away.
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460724/playlist_160";
				expander = expander.addTracks(
						this,
						R.array.Audio460724_track_files,
						R.array.Audio460724_track_titles,
						R.array.Audio460724_track_descriptions,
						R.array.Audio460724_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			} else {
				refreshNeeded = true;
				// Expandable resources are loaded from the saved file instead. The maximum age is
				// 0 while track info is shown or loading, otherwise 86,400,000 ms, which is one
				// day.
				long minAge = showingTrackInfo || loadingTrackInfo
						? 0L
						: 86400000L;
				loadPlaylist(minAge);
			}
		}

		// Route the volume keys to the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		// The current display rotation is recorded for this instance.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Treats the device as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing manager counts as capable.
	 */
	private boolean isCellularCapable() {
		TelephonyManager manager;
		manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sends an EXPAND request to the playlist manager. The playlist built here only carries the
	 * name, source, modes and owner class. The track file, title, description and type arrays are
	 * passed as resource ids in the extras, not added as onCreate does, and the manager is asked
	 * to save after expanding.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio460724_PlaylistManager.class);
		// Expand the playlist from the audio resources.
		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460724/playlist_160";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist expandedPlaylist = expander.build();

		// As in savePlaylist, the playlist is handed over through the static setter before the
		// service starts.
		Audio460724_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460724_track_files);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460724_track_titles);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460724_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460724_track_types);
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460724_playlist.json");
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
		// PlaylistManagerReceiver.
		startRefreshing();
	}

	/**
	 * Binds the playback and cache services if neither is bound nor binding, registers the three
	 * receivers if they are not registered, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev717264.app887919.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
					0);
			bindService(
					intent,
					playbackConnection,
					Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same guard as the playback service, so onStop
			// can unbind both together.
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The service receiver listens for state, now-playing text, position, track change and
		// error broadcasts.
		if (serviceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// The playlist receiver listens for the manager's loaded, not loaded, saved, expanded and
		// error broadcasts.
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls are refreshed even if the service is not connected yet; they then show the
		// idle state until onServiceConnected.
		updateControls();
	}

	/**
	 * Saves the playlist if the manager is idle, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and drops cached views. This undoes what onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Only the expandable path keeps a saved file. Saving is skipped while the manager is
		// saving or expanding, so two writes do not overlap.
		if (playlistExpandable) {
			if (!Audio460724_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both services are unbound when either is bound or binding, which matches the joint bind
		// in onStart.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The layout may be replaced before the next start, so these references are found again
		// later.
		trackTitleView = null;
		seekBar = null;

		// The refresh item may be recreated with the menu; the refreshing flag is cleared.
		stopRefreshing();
	}

	/**
	 * Cancels any info fetch, drops the service reference and stops the blink timer before the
	 * activity is torn down.
	 */
	@Override
	public void onDestroy() {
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

	/**
	 * Saves the list scroll position and current track so refreshList can restore them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * On return to the screen, an expandable playlist follows the manager's last status: it is
	 * expanded again after EXPANDED, or reloaded with a one-day age limit after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status;
			status = Audio460724_PlaylistManager.getStatus(this);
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

	/**
	 * Writes the keys read back in onCreate, so the track info dialog, the refresh spinner and the
	 * title survive recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state to persist over orientation change or resume
		// from being tombstoned
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the last
		// stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request code 50 is the settings screen opened by requestSettingsPermission. If writing
	 * settings is now allowed, the pending request continues with ensureWritePermission, which may
	 * still ask for storage access. Otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode,
			int resultCode,
			Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					ensureWritePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Before API 23 there is no separate settings-write permission, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed by ensureWritePermission. When granted,
	 * the stored row is set as that sound. Other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
			break;
		}
		// The pending request is cleared after any result, granted or not, so a stale row is never
		// reused.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes. Any shuffle mode
	 * other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = currentShuffleMode();
				int itemId;
				itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the appropriate repeat mode.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = currentRepeatMode();
				int itemId;
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the menu, pins share to the action bar when sharing is allowed, and keeps refresh
	 * only when refreshNeeded. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (allowShareMenu) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// startRefreshing only touches the action view once refreshItem is set, which is why the
		// item is assigned first.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Playlist.RepeatMode modifiedRepeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId()) {

		// The list position is saved first, since the expanded playlist is shown through
		// refreshList, which restores it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getString(R.string.Audio460724_activity_title);
			result = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				modifiedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(modifiedRepeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				modifiedRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(modifiedRepeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				modifiedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(modifiedRepeatMode, null);
				result = true;
			}
			break;
		// Prefers the service's now-playing text and remote URI when a track is prepared.
		// Otherwise it describes the playlist's current item, and with nothing to describe it
		// falls back to "listening to" plus the app name.
		case R.id.share:
			String status = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();

				if (item2 != null && item2.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item2.uri;
				}
			} else {
				if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					status = describe(playlist.getCurrentItem());
				}
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to,
						AppTheme.getAppName(this, themeRes));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(share);
			result = true;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		// Stopping is sent to the service as an intent, and only if the service is connected.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			result = true;
			break;
		default:
			break;
		}

		// The superclass is consulted only for items not handled above.
		if (result
				|| super.onOptionsItemSelected(item)) {
			result = true;
		}
		return result;
	}

	/**
	 * The time view is forced visible because a blink tick may have left it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	/**
	 * Carries the service's current track and playback state over to the
	 * given playlist and hands the playlist to the service.
	 */
	private void importPlaybackState(Playlist imported) {
		// Only acts when both the service and the imported playlist exist. If the service has a
		// playlist that does not match this screen's but is the same playlist as the imported one,
		// the service's current item is located in the imported list. Any other different playlist
		// leaves the service untouched.
		if (audioService != null && imported != null) {
			Playlist original = audioService.getPlaylist();
			if (original != null) {
				Playlist.prepare();
				if (!original.matches(playlist)) {
					if (!original.isSamePlaylist(imported)) {
						return;
					}
					// The service's index is trusted only if its item still matches what is
					// playing. Otherwise the playing item is searched in the imported list by
					// equality, then by URI. For example, index 3 pointing at a different track
					// gives way to indexOf, and on -1 to indexOfUri.
					int position = original.getCurrentIndex();
					if (position == -1
							|| !AudioItem.areSame(
									original.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							position = imported.indexOf(current);
							if (position == -1) {
								// Try harder
								position = imported.indexOfUri(current.uri);
							}
						} else {
							position = -1;
						}
					}
					// Set the current item to the currently playing
					// item if possible.
					if (imported.isValidIndex(position)) {
						imported.setCurrentIndex(position);
					}
				}
				// The imported playlist takes over the service's playback state, then becomes the
				// service's playlist with start position 0.
				imported.playerState = audioService.getState();
			}
			audioService.setPlaylist(imported);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Returns "audio_event", the lowercased activity type with a suffix.
	 */
	private static String eventName() {
		String result = "Audio".toLowerCase()
				+ "_event";
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 shows track information; both of its exits clear showingTrackInfo, so it is not
		// shown again after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);

			dialog = new android.support.v7.app.AlertDialog.Builder(
					this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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
		// Dialog 3 is the indeterminate progress shown while info is fetched. onPrepareDialog
		// starts the fetch.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// a late result is not shown.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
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
			// Fills the info view from the saved strings. Each section's heading, divider and text
			// are hidden when its string is null or empty, and the title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				// Display saved track information
				int visibility;
				TextView textView;

				// Set the title heading.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View view;

				// If we have an artist then show the heading and
				// the artist.
				visibility = trackInfoArtist != null && trackInfoArtist.length() > 0
						? View.VISIBLE
						: View.GONE;
				view = trackInfoView.findViewById(R.id.artist_heading);
				if (view != null) {
					view.setVisibility(visibility);
				}
				view = trackInfoView.findViewById(R.id.artist_line);
				if (view != null) {
					view.setVisibility(visibility);
				}
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (textView != null) {
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
					}
				}

				// If we have an album then show the heading and
				// the album.
				visibility = trackInfoAlbum != null && trackInfoAlbum.length() > 0
						? View.VISIBLE
						: View.GONE;
				view = trackInfoView.findViewById(R.id.album_heading);
				if (view != null) {
					view.setVisibility(visibility);
				}
				view = trackInfoView.findViewById(R.id.album_line);
				if (view != null) {
					view.setVisibility(visibility);
				}
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (textView != null) {
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
					}
				}

				// If we have a recording year then show the
				// heading and the recording year.
				visibility = trackInfoYear != null && trackInfoYear.length() > 0
						? View.VISIBLE
						: View.GONE;
				view = trackInfoView.findViewById(R.id.year_heading);
				if (view != null) {
					view.setVisibility(visibility);
				}
				view = trackInfoView.findViewById(R.id.year_line);
				if (view != null) {
					view.setVisibility(visibility);
				}
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (textView != null) {
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
					}
				}

				// If we have shoutcast data then show the heading
				// and shoutcast status.
				visibility = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0
						? View.VISIBLE
						: View.GONE;
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				if (view != null) {
					view.setVisibility(visibility);
				}
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				if (view != null) {
					view.setVisibility(visibility);
				}
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (textView != null) {
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
					}
				}

				// If we have a description then show the heading
				// and the description text.
				visibility = trackInfoDescription != null && trackInfoDescription.length() > 0
						? View.VISIBLE
						: View.GONE;
				view = trackInfoView.findViewById(R.id.description_heading);
				if (view != null) {
					view.setVisibility(visibility);
				}
				view = trackInfoView.findViewById(R.id.description_line);
				if (view != null) {
					view.setVisibility(visibility);
				}
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (textView != null) {
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView;
						scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// otherwise the offset could exceed the content height and be lost.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(
											0,
											trackInfoScrollY);
								}
							});
						}
					} else {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// The item is captured in a final local so the listener uses it even if the field
			// changes. Live streams are queried through StreamInfoTask, assets through
			// AssetInfoTask and everything else through RemoteInfoTask.
			final AudioItem itemToDescribe = trackInfoItem;
			if (itemToDescribe != null) {
				if (itemToDescribe.type.isLiveStream()) {
					// A stream whose URI matches lastBadHtml is not queried again and is shown
					// with empty metadata at once.
					if (hasChanged(itemToDescribe.uri)) {
						trackInfoItem = itemToDescribe;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								// Empty metadata means the fetch produced nothing, so the fields
								// are cleared and the progress dialog is removed on the main
								// thread.
								if (metadata == TrackMetadata.empty()) {
									trackInfoTask = null;
									trackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
											}
										});
									}
									return;
								}
								showTrackInfo(itemToDescribe, metadata);
							}
						};
						StreamInfoTask streamInfoTask;
						streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { itemToDescribe.uri });
					} else {
						showTrackInfo(
								itemToDescribe,
								TrackMetadata.empty());
					}
					return;
				}
				trackInfoItem = itemToDescribe;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						if (metadata == TrackMetadata.empty()) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
							return;
						}
						showTrackInfo(itemToDescribe, metadata);
					}
				};

				if (itemToDescribe.isAsset()) {
					AssetInfoTask assetInfoTask;
					assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = itemToDescribe.uri;

						// The asset path is the playlist folder, a slash and the item URI, or the
						// URI alone when the folder is empty. For example, folder "music" and URI
						// "a.mp3" give "music/a.mp3". With no playlist, the built-in folder name
						// is used.
						String assetsFolder = playlist != null ? playlist.folder : "Audio460724/playlist_160";

						String descriptionPath;
						if (assetsFolder == null || "".equals(assetsFolder)) {
							descriptionPath = fileName;
						} else {
							descriptionPath = assetsFolder + "/" + fileName;
						}

						AssetFileDescriptor fd;
						// If the asset cannot be opened, the fetch fields are cleared and the
						// progress dialog is removed.
						fd = getAssets().openFd(descriptionPath);
						assetInfoTask.execute(new AssetFileDescriptor[] { fd });
					} catch (IOException exception) {
						exception.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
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
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { itemToDescribe.uri });
				}
				return;
			}
			// Nothing to describe, so the progress dialog is removed instead of left spinning.
			if (handler != null) {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Routes control bar clicks. Play, pause and stop become intents to the service. Previous and
	 * next go to the service only while it plays this playlist; otherwise they just move this
	 * playlist's current index and redraw the rows. Shuffle and repeat cycle their modes.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;

		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				intent = new Intent(
						audioService.getPlayAction(),
						null,
						Audio460724.this,
						audioService.getClass());
				// Play resumes at the playlist's current index, or at 0 without a playlist.
				int currentTrack = playlist != null
						? playlist.getCurrentIndex()
						: 0;
				intent.putExtra(
						"com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
						currentTrack);
				intent.putExtra(
						"com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
						0);
				startService(intent);
				eventName();
				getString(R.string.Audio460724_activity_title);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(),
						null,
						Audio460724.this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						Audio460724.this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
						audioService.getPreviousAction(),
						null,
						Audio460724.this,
						audioService.getClass()));
			} else {
				// Nothing of this playlist is playing, so only the highlighted row moves; playback
				// starts later from that index.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audio460724.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(),
						null,
						Audio460724.this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audio460724.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL,
			// each with a matching toast.
			Playlist.ShuffleMode currentMode = currentShuffleMode();
			String toast;
			switch (currentMode) {
			case SEQUENTIAL:
				currentMode = Playlist.ShuffleMode.SHUFFLE;
				toast = getString(R.string.audio_shuffle_is_on);
				break;
			case SHUFFLE:
			default:
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
				toast = getString(R.string.audio_shuffle_is_off);
				break;
			}
			setShuffleMode(currentMode, toast);
		} else {
			if (viewId == R.id.indicator_repeat) {
				// Repeat cycles ALL_TRACKS, then OFF, then ONE_TRACK, then ALL_TRACKS again; an
				// unknown mode changes nothing.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				String toast;
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toast = getString(R.string.repeat_is_off);
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toast = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toast = getString(R.string.repeating_all_songs);
					break;
				default:
					return;
				}

				setRepeatMode(repeatMode, toast);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// This is a context menu item
		int itemId = item.getItemId();
		// Items added by onCreateItemContextMenu carry the row position as their id and the action
		// as their group, so an id of -1 is passed on to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int itemGroupId = item.getGroupId();
		switch (itemGroupId) {
		// Setting a sound first needs settings-write access; requestSettingsPermission asks for it
		// and then continues through onActivityResult. With that access, ensureWritePermission
		// handles the storage step.
		case 1:
			// Set a track as the ringtone
			if (allowRingtone) {
				if (canWriteSettings()) {
					ensureWritePermission(1, itemId);
				} else {
					requestSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			// Set a track as the notification sound
			if (allowNotification) {
				if (canWriteSettings()) {
					ensureWritePermission(2, itemId);
				} else {
					requestSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			// Set a track as the alarm sound
			if (allowAlarm) {
				if (canWriteSettings()) {
					ensureWritePermission(3, itemId);
				} else {
					requestSettingsPermission(3, itemId);
				}
			}
			break;
		case 4: {
			// Share a track
			Intent intent = null;
			// Shares the description of the chosen row, with the app-name fallback for an empty
			// text.
			if (allowShare) {
				if (playlist != null) {
					AudioItem audioItem;
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String status = describe(audioItem);
						if (status.length() == 0) {
							status = getString(
									R.string.listening_to,
									AppTheme.getAppName(
											this,
											themeRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, status);
					} else {
						Toast.makeText(
								Audio460724.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							Audio460724.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
		}
			break;
		// Stores the row as trackInfoItem before showing dialog 3, because onPrepareDialog starts
		// the fetch from that field.
		case 6: {
			// Get and display information about the
			// selected track.
			if (playlist != null) {
				AudioItem displayItem = null;
				displayItem = playlist.getItem(itemId);
				if (displayItem != null) {
					trackInfoItem = displayItem;
					Audio460724.this.showDialog(3);
				}
			}
		}
			break;
		// Downloads a non-stream, downloadable track into the cache and plays it when done. The
		// PLAY intent carries the row index, playlist id, manager prefix, title and a pending LOAD
		// intent, and is wrapped in a PendingIntent handed to the download.
		case 11:
			// Cache a selected track for playback and play it.
			if (playlist != null) {
				AudioItem cacheItem = null;
				cacheItem = playlist.getItem(itemId);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so a new one
					// does not match and reuse an earlier pending intent.
					int requestCode = IdGenerator.next();
					Playlist currentList = this.playlist;
					String title = cacheItem.title;
					Intent intent = new Intent(
							"com.mivorio.dev717264.app887919.audio.action.PLAY",
							null,
							this,
							AudioService.class);

					intent.putExtra(
							"com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
							itemId);
					intent.putExtra(
							"com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
							0);
					if (currentList != null) {
						intent.putExtra(
								"com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
								currentList.id);
					}
					intent.putExtra(
							"com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
							Audio460724_PlaylistManager.getActionPrefix());

					// Attach a title if we have one
					if (title != null && !title.isEmpty()) {
						intent.putExtra(
								"com.mivorio.dev717264.app887919.extra.TITLE",
								title);
					}
					Intent loadIntent = Audio460724_PlaylistManager.createLoadIntent(this,
							"Audio460724_playlist.json");
					intent.putExtra(
							"com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									this,
									IdGenerator.next(),
									loadIntent,
									0));

					PendingIntent playbackIntent;
					playbackIntent = PendingIntent.getService(
							this,
							requestCode,
							intent,
							0);
					if (playbackIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with autoplay and the pending play intent starts it.
						if (cacheService != null) {
							cacheService.download(cacheItem.uri,
									false,
									true,
									playbackIntent);
						} else {
							Intent downloadIntent;
							downloadIntent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev717264.app887919.extra.FROM_URI",
									cacheItem.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev717264.app887919.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
									playbackIntent);
							startService(downloadIntent);
						}
						eventName();
						getString(R.string.Audio460724_activity_title);
					} else {
						Toast.makeText(
								Audio460724.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Only queues the download; there is no playback afterwards.
		case 12:
			// Cache a selected track for playback.
			if (playlist != null) {
				AudioItem cacheItem = null;
				cacheItem = playlist.getItem(itemId);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(cacheItem.uri);
					} else {
						Intent service = new Intent(
								"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						service.putExtra(
								"com.mivorio.dev717264.app887919.extra.FROM_URI",
								cacheItem.uri);
						service.putExtra(
								"com.mivorio.dev717264.app887919.extra.AUTOPLAY",
								false);
						startService(service);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service, so nothing happens without it.
		case 13:
			// Cancel the download of a selected track.
			if (playlist != null && cacheService != null) {
				AudioItem cacheItem = null;
				cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					cacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
		// Both groups play the chosen row.
		case 14:
		case 15:
			// Play selected track.
			playTrack(itemId);
			eventName();
			getString(R.string.Audio460724_activity_title);
			break;
		// Pause and stop only act when the row is the current track of the playlist the service
		// holds, so another row's entry cannot pause or stop unrelated playback.
		case 16:
			// Pause the selected track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
			}
			break;
		case 17:
			// Stop selected track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			break;
		// For the row playing in the service, resetting seeks to 0 and zeroes the cached item
		// size. For other rows it only zeroes the size, which needs the cache service. Rows are
		// redrawn only if something was done.
		case 18:
			// Reset the position of the selected track.
			if (audioService != null && playlist != null) {
				boolean handled = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemId), 0);
					}
					handled = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(itemId), 0);
					handled = true;
				}
				if (handled) {
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the row's cached file, directly through the bound service or through a DELETE
		// intent.
		case 19:
			// Delete selected track
			if (playlist != null) {
				AudioItem cacheItem = null;
				cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(cacheItem.uri);
					} else {
						Intent service = new Intent(
								"com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						service.putExtra(
								"com.mivorio.dev717264.app887919.extra.FROM_URI",
								cacheItem.uri);
						startService(service);
					}
				}
			}
			break;
		// Unknown groups go to the superclass; every handled group returns true.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows the current playlist in the list and starts any pending playback.
	 */
	private void refreshList() {
		// Attaches a PlaylistAdapter on first use, or gives the existing one the new playlist. It
		// then restores the scroll position and, once the service exists, plays a requested or
		// pending track.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio460724));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll is restored right after the data changes, so the saved first row is shown.
		restoreListPosition();

		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		// Same rule as in onServiceConnected: play if the service is stopped, or paused on another
		// playlist; never while it is playing or paused on this one. The request is then consumed
		// either way.
		if (requestedTrack >= 0) {
			boolean playThis;
			playThis = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playThis = true;
			} else {
				if (audioService.isPaused()) {
					if (!playThis) {
						playThis = true;
					} else {
						playThis = false;
					}
				} else {
					playThis = false;
				}
			}
			if (playThis) {
				playTrack(requestedTrack);
			}
			requestedTrack = -1;
			startPlaybackPending = false;
		} else {
			// A pending start plays track 0 under the same rule and is then cleared.
			if (startPlaybackPending) {
				boolean playThis;
				playThis = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playThis = true;
				} else {
					if (audioService.isPaused()) {
						if (!playThis) {
							playThis = true;
						} else {
							playThis = false;
						}
					} else {
						playThis = false;
					}
				}
				if (playThis) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from the per-activity file
	 * that getPreferences uses for the list position.
	 */
	private SharedPreferences prefs() {
		SharedPreferences prefs;
		prefs = getSharedPreferences(
				"com.mivorio.dev717264.app887919.AudioActivity",
				MODE_PRIVATE);
		return prefs;
	}

	/**
	 * savedRepeatMode falls back to OFF whenever preferences can be read. The playlist, service
	 * and OFF fallbacks below therefore only apply when the preferences are null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode;
		mode = savedRepeatMode();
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

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode;
		mode = savedShuffleMode();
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

	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			String defaultModeName = Playlist.RepeatMode.OFF
					.name();
			String savedRepeatMode = prefs
					.getString(
							"REPEAT_MODE",
							defaultModeName);
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(savedRepeatMode);
		}
		return mode;
	}

	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; as with repeat, a name that is not a
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			String defaultModeName = Playlist.ShuffleMode.SEQUENTIAL
					.name();
			String savedShuffleMode = prefs
					.getString(
							"PLAYLIST_MODE",
							defaultModeName);
			mode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
		}
		return mode;
	}

	/**
	 * Scrolls to the stored first row, or to row 0 if nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences playbackPrefs = getPreferences(MODE_PRIVATE);

		if (playbackPrefs != null) {
			int index = playbackPrefs.getInt(
					"listIndex",
					0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row under "listIndex". With a playlist, it also stores the
	 * player state name and current index, in the per-activity preferences file.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = 0;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, 0 is stored instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences playbackPrefs = getPreferences(MODE_PRIVATE);

			if (playbackPrefs != null) {
				SharedPreferences.Editor editor = playbackPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and this playlist exist and isSamePlaylist matches them;
	 * many UI updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist service = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(service);
		}
		return playing;
	}

	/**
	 * Applies playback broadcasts to the controls, and ignores them all while the service is
	 * playing some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
						0);
				// The state arrives as the enum name and is converted with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the new title and the pause button, and resets progress to 0:00
				// before the duration is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayingState(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Playing runs updateControls to size the bar and start the progress loop.
				case Playing:
					updateControls();
					setPlayingState(true);
					stopBlink();
					break;
				// Paused shows play and starts the blinking time.
				case Paused:
					setPlayingState(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// Stopped resets progress, and blanks the title unless it already reads "no
				// track".
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayingState(false);
					stopBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Notify the adapter about changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates only move an existing seek bar; the label follows it.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". While the service is stopped, any other text is
				// shown as blank, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Checks whether the external storage is available.
	 *
	 * @return true if the external storage is available, otherwise false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean externalStorageAvailable;
		// Only MEDIA_MOUNTED counts; read-only and all other states report false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other
			// states, but all we need to know is we can neither read
			// nor write
			externalStorageAvailable = false;
		}
		return externalStorageAvailable;
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces this one,
	 * takes the stored modes, has the service's playback state imported, is shown, and is given to
	 * the service when appropriate. A failed load falls back to expanding, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needSetPlaylist;
				// Decided before the playlist field is replaced, because it compares the service's
				// playlist with the old one. The new playlist is handed over only if the service
				// had none or held the same one.
				needSetPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist loadedPlaylist = Audio460724_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					importPlaybackState(playlist);
					refreshList();
					updateIndicators();
					// A freshly loaded playlist is saved back at once, which refreshes the file
					// the next load reads.
					savePlaylist();
					if (needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from the audio resources.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that no save is requested here, and the
				// spinner stops whether or not a playlist was delivered.
				boolean needSetPlaylist;
				needSetPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist imported = Audio460724_PlaylistManager.getCurrentPlaylist();
				if (imported != null) {
					playlist = imported;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					importPlaybackState(playlist);
					refreshList();
					updateIndicators();
					if (needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();
			} else if (!"com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev717264.app887919.Audio460724.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName;
				statusName = intent
						.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status;
					// The status arrives as an enum name; only ERROR_EXPANDING changes anything,
					// by stopping the spinner.
					status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Plays the clicked track.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getString(R.string.Audio460724_activity_title);
	}

	/**
	 * Builds a row's context menu. The group id selects the action in onContextItemSelected and
	 * the item id is the row position. Ringtone is offered only on phone-capable devices, and
	 * track info only when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int RowPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(RowPosition)) {
				AudioItem item = playlist.getItem(RowPosition);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6,
							RowPosition,
							0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (allowRingtone && isCellularCapable()) {
					menu.add(1,
							RowPosition,
							0,
							R.string.audio_context_menu_ringtone);
				}
				if (allowNotification) {
					menu.add(2,
							RowPosition,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (allowAlarm) {
					menu.add(3,
							RowPosition,
							0,
							R.string.audio_context_menu_alarm_sound);

				}
				if (allowShare) {
					menu.add(4,
							RowPosition,
							0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Off the main thread, brings the cache service's records for each playlist URI in line with
	 * the files on disk and with what the service is playing. It returns whether anything changed,
	 * so onPostExecute can redraw the rows. It reads the activity's fields directly, so the
	 * activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio460724 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... parameters) {
			boolean modified = false;
			// Sync the cache state of the playlist's files with the audio
			// cache service.
			if (activity.playlist != null && activity.cacheService != null) {
				// Read once per run, so a setting changed mid-scan takes effect on the next sync.
				boolean autoCleanup = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// We have the service so we can sync up the data exactly.
					boolean currentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// The current item is only taken from the service while it plays this
					// playlist. Otherwise it is an empty item, so no row is treated as the one
					// playing.
					AudioItem currentItem = currentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					// Cancellation is checked on each row, so cancel in onStop ends the scan
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isPlaying;
						isPlaying = item.isSameAs(currentItem);
						// Check whether autocleanup is on and if it is clear
						// a file which is cached but doesn't exist.
						if (activity.cacheService
								.hasCacheItem(uri)) {
							// A downloaded entry counts as present only if auto cleanup is on, its
							// file name is non-empty and the file exists. Otherwise it is marked
							// not downloaded.
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean exists;
								exists = autoCleanup
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(
												activity.cacheService.getItemPath(cacheItem.fileName))
												.exists();
								if (!exists) {
									activity.cacheService.setItemDownloaded(uri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An entry in state DOWNLOADED is set to NONE when its file is not
								// present, or marked downloaded when it is. Either way it counts
								// as a change.
								boolean exists;
								exists = autoCleanup
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(
												activity.cacheService.getItemPath(cacheItem.fileName))
												.exists();
								if (!exists) {
									activity.cacheService.setItemStatus(
											uri,
											CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemDownloaded(uri, true);
								}
								modified = true;
							}
							// Check whether autodownload is on and if it is
							// download the file.
							CacheItem.CacheState currentState;
							currentState = cacheItem.state;
							// With auto download on, a QUEUED entry for a downloadable, non-stream
							// item is queued with the service.
							if (autoDownload
									&& currentState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()) {
									if (!item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
							} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylist || !isPlaying)) {
								// A PLAYING or STREAMING state left on a row that is not the one
								// now playing becomes STOPPED.
								activity.cacheService.setItemStatus(
										uri,
										CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}
						// Take the state of the audio service into account.
						if (currentPlaylist && isPlaying) {
							// The row now playing gets STREAMING or PLAYING from the service, or
							// PAUSED while paused.
							CacheItem.CacheState updateState = null;
							if (activity.audioService.isPlaying()) {
								updateState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else if (activity.audioService
									.isPaused()) {
								updateState = CacheItem.CacheState.PAUSED;
							}
							if (updateState != null) {
								activity.cacheService.setItemStatus(
										uri,
										updateState);
								modified = true;
							}
						}
					}
				} else {
					// Without the playback service, only the file checks run; play states are not
					// touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						// Check whether autocleanup is on and if it is
						// clear a file which is cached but doesn't exist.
						if (activity.cacheService
								.hasCacheItem(uri)) {
							CacheItem cacheItem = activity.cacheService
									.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean exists;
								exists = autoCleanup
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(
												activity.cacheService.getItemPath(cacheItem.fileName))
												.exists();
								if (!exists) {
									activity.cacheService.setItemDownloaded(
											uri,
											false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists;
								exists = autoCleanup
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(
												activity.cacheService.getItemPath(cacheItem.fileName))
												.exists());
								if (!exists) {
									activity.cacheService.setItemStatus(
											uri,
											CacheItem.CacheState.NONE);
								} else {
									activity.cacheService.setItemDownloaded(
											uri,
											true);
								}
								modified = true;
							}
						}
					}
				}
			}
			// The boolean is autoboxed, which onPostExecute unboxes.
			return modified;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean modified = (Boolean) result;

			// Rows are redrawn only when the scan changed something and was not cancelled.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
