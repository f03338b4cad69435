/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, with
 * a seek bar, play/pause, previous/next, shuffle and repeat in a control bar. Track download state
 * is tracked through a bound AudioCacheService. The playlist comes from four resource arrays: it
 * is either built from them directly or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by Audio460567_PlaylistManager. Requests to that manager go out as started-service
 * intents, and results come back as local broadcasts to PlaylistManagerReceiver. Both services are
 * bound and all three receivers registered in onStart, then released in onStop, and the service
 * fields are checked for null before use. AudioServiceReceiver ignores playback broadcasts unless
 * the service is playing this screen's playlist, so another screen's playback never changes these
 * controls.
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
 * Presents a list of audio files that can be
 * selected to play using the AudioService.
 */
public class Audio460567 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ContextMenuListener,
			PlaylistAdapter.ItemClickListener {
	/**
	 * Theme id resolved in onCreate when still -1; the share actions pass it to
	 * AppTheme.getAppName for the fallback share text.
	 */
	int themeIndex = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; compared
	 * against the no_track string to decide whether the title may be replaced, and saved across
	 * recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Audio460567.CacheSyncTask cacheTask;
	/**
	 * Content view of track info dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track info values written by showTrackInfo, saved and restored across recreation, and
	 * rendered by onPrepareDialog, where a null or empty value hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3; it is non-null only while a fetch
	 * is running and is saved as a parcelable, so a recreated activity treats the info dialog as
	 * showing.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo when it reports back.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by hasNewBadHtml: a live stream whose uri equals this value is shown with empty
	 * metadata instead of being fetched. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager rather than directly from the resource arrays;
	 * gates reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu; null before the menu is created or when
	 * needRefreshAction is false, so the spinner methods check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was requested while refreshMenuItem did not exist yet, so
	 * onCreateOptionsMenu can start it; saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh action; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is shown; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Pending ringtone request, -1 when none. The type is 1 (ringtone), 2 (notification) or 3
	 * (alarm), and also serves as the permission request code; the index is a playlist position.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;

	/**
	 * Playlist shown by this screen; replaced by the service's own instance when
	 * onServiceConnected finds it is the same playlist, and by the manager's result on load or
	 * expansion.
	 */
	private Playlist playlist;

	private PlaylistLoader cachedMetadata;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Both colours are ARGB, starting as mostly opaque white until applyThemeColor replaces them;
	 * primary tints the active controls and secondary the inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set once the player connection arrives; serviceBinding is set as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private int backgroundColor;

	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareContextEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Visibility applied on the next blink tick; flipped after each tick.
	 */
	private boolean statusBlinkVisible = false;

	/**
	 * Each tick shows or hides the elapsed time view and flips the flag, so the time blinks while
	 * playback is paused. Started on the Paused state and stopped by resetStatusBlink or
	 * onDestroy.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (Audio460567.this.timeCurrentView != null) {
						Audio460567.this.timeCurrentView.setVisibility(statusBlinkVisible
								? View.VISIBLE
								: View.INVISIBLE);
						statusBlinkVisible = !statusBlinkVisible;
					}
				}
			});

	/**
	 * Created while the activity is constructed, so its posts run on the main thread;
	 * showTrackInfo uses it because its callers are fetch task callbacks.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Moves the seek bar and elapsed time to the service position, then reschedules itself every
	 * 1000 ms only while the service is playing. Once playback stops it is not posted again until
	 * refreshPlayerControls runs.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playPos = audioService.getCurrentPosition();
					// The service reports -1 when it has no position; the label then shows 0:00.
					if (playPos != -1) {
						seekBar.setProgress(playPos);
						setTimeCurrent(TimeFormatter.format(playPos));
					} else {
						seekBar.setProgress(playPos);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Display rotation recorded in onCreate, -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none. Whichever of
	 * refreshPlaylistView or onServiceConnected first has both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Called from the base MivorioActivity class.
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	// Returns the activity class names configured for the app.
	@Override
	public String[] getActivityClasses() {
		return this.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio460567_activity_title);
	}

	/**
	 * Expands the refresh action view to show progress. If the menu does not exist yet, the
	 * request is remembered in refreshSpinning and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// Start the spinner once the refresh action exists.
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the refresh action if present and always clears the deferred request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Asks the playlist manager to save the current playlist to Audio460567_playlist.json.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.action.SAVE",
				null, this, Audio460567_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460567_playlist.json");
		// The playlist is handed over through the manager's static slot before the intent is
		// started, so the save request has something to write.
		Audio460567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Re-syncs the control bar with the service. When the service plays this playlist, the seek
	 * bar is enabled and scaled to the track duration, the title, elapsed and total times are set,
	 * and progressUpdater is scheduled if playing; otherwise everything resets to 0:00 and
	 * no_track. The seek bar is looked up again on every call because onStop clears it.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Before the service is prepared there is no duration, so progress is parked at 0
				// and the times are left as they were.
				if (audioService.isPrepared()) {
					int maxVal = audioService.getDuration();
					seekBar.setMax(maxVal);

					// The title is taken from the service only when nothing useful is shown, so a
					// title set by a broadcast or restored from saved state is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int playPosition = audioService.getCurrentPosition();
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						setTimeCurrent(TimeFormatter.format(playPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					String totalText = "0:00";
					// A duration of -1 means unknown and keeps the 0:00 label.
					if (duration != -1) {
						totalText = TimeFormatter.format(duration);
					}
					setTimeTotal(totalText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener replaces any earlier one on each call. Only user drags seek,
				// and only while this playlist is playing; the elapsed label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(
									SeekBar seekBar, int progress,
									boolean fromUser) {
								if (fromUser && Audio460567.this.audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										Audio460567.this.audioService.seekTo(progress);
									}
									Audio460567.this.setTimeCurrent(TimeFormatter.format(progress));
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the blinker and leaves the elapsed time visible, since a tick may have hidden it.
	 */
	private void resetStatusBlink() {
		if (statusBlinker != null && timeCurrentView != null) {
			statusBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. Callers pass 0 when the track info dialog
	 * is involved, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.action.LOAD",
				null, this, Audio460567_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460567_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	// Called from the base MivorioActivity class.
	@Override
	public void reloadAds() {
		// Make sure any base class stuff is also done.
		super.reloadAds();

		// Activity-specific work.
		LinearLayout adGate = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.loadBanner(this, adGate);
	}

	private static boolean sAutoPlayEnabled = true;
	/**
	 * Created once in the static initializer and shared by all instances; consulted by
	 * shouldShowAds.
	 */
	private static AdGate adHelper;

	static {
		adHelper = new AdGate();
	}

	// Called from the base MivorioActivity class.
	@Override
	protected boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio460567_PlaylistManager.class);

		// The expander carries only the name, the current shuffle and repeat modes and this class
		// as owner; the tracks come from the resource ids put in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460567/playlist_11";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio460567_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460567_track_files);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460567_track_titles);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460567_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460567_track_types);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460567_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshSpinner();
	}

	/**
	 * Installs the adapter the first time and afterwards only swaps its playlist, then restores
	 * the saved scroll position. Autoplay runs only when both playlist and service exist, and it
	 * plays only when the service is stopped or paused on a different playlist. For example, with
	 * autoPlayTrack 3 and the service paused on this same playlist, nothing plays and
	 * autoPlayTrack still becomes -1, so a paused session is not restarted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio460567));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Without a playlist or service the autoplay request stays pending until
		// onServiceConnected or the next call.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Reached only from the two autoplay branches; the early return above leaves the flag
		// untouched.
		autoPlayPending = false;
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with what the
	 * service is playing; onPostExecute redraws the list only if some record changed. owner must
	 * be set before execution.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Audio460567 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current;
					// Items from another playlist are compared against AudioItem.empty(), so none
					// of them counts as current.
					if (samePlaylist) {
						current = owner.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					final int len = owner.playlist.size();
					for (int i = 0; i < len; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (owner.audioCacheService.hasCacheItem(path)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);

							// A record marked downloaded whose file is gone, or any record while
							// caching is disabled, is marked not downloaded.
							if (cacheItem.downloaded) {
								boolean cached = cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (!cached) {
									owner.audioCacheService.setItemDownloaded(path, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (cached) {
									owner.audioCacheService.setItemDownloaded(path, true);
								} else {
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// The state read here is from the record fetched above, before the
							// updates just made.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.queueDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!samePlaylist || !isCurrent) {
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's state is rewritten on every pass from the player:
						// STREAMING or PLAYING while playing, PAUSED while paused.
						if (samePlaylist && isCurrent) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					final int len = owner.playlist.size();
					for (int i = 0; i < len; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						if (owner.audioCacheService.hasCacheItem(path)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);

							// Only records whose flag or state had to change reach changed = true;
							// the continue statements skip records that need nothing.
							if (cacheItem.downloaded) {
								boolean cached = cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (!cached) {
									owner.audioCacheService.setItemDownloaded(path, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (cached) {
									owner.audioCacheService.setItemDownloaded(path, true);
								} else {
									owner.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService svc = owner.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean boxed by doInBackground; a cancelled task does not touch the list.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Private preference file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
	 * getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev717264.app887919.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored preference takes priority. loadRepeatMode returns null only when no preferences
	 * object is available, so the playlist, the service and OFF act as fallbacks only in that
	 * case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode r = loadRepeatMode();
		if (r == null) {
			if (playlist != null) {
				r = playlist.repeatMode;
			} else if (audioService != null) {
				r = audioService.getRepeatMode();
			} else {
				r = Playlist.RepeatMode.OFF;
			}
		}
		return r;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode s = loadShuffleMode();
		if (s == null) {
			if (playlist != null) {
				s = playlist.shuffleMode;
			} else if (audioService != null) {
				s = audioService.getShuffleMode();
			} else {
				s = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return s;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String defValue = Playlist.RepeatMode.OFF.name();
			String state = prefs.getString("REPEAT_MODE", defValue);
			// valueOf throws IllegalArgumentException if the stored string is not a constant name;
			// the default is the name of OFF.
			mode = Playlist.RepeatMode.valueOf(state);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String state = prefs.getString("PLAYLIST_MODE", defValue);
			mode = Playlist.ShuffleMode.valueOf(state);
		}
		return mode;
	}

	/**
	 * Callback target of the info tasks. It clears the task fields at once, then on the main
	 * thread removes the progress dialog, builds the fields and shows dialog 2. For item title X
	 * and stream song title Y, the title becomes X, two line separators, then Y.
	 */
	private void showTrackInfo(
			final AudioItem item,
			final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(
					new Runnable() {
						@Override
						public void run() {
							String metadataText = "";
							// Dialog 3 is removed rather than dismissed, so onCreateDialog builds
							// a new one the next time it is shown.
							removeDialog(3);
							String lineSep = System.getProperty("line.separator");
							// The empty marker is compared by reference, so only the
							// TrackMetadata.empty() instance itself counts as having no metadata.
							if (metadata != null && metadata != TrackMetadata.empty()) {
								if (metadata.getSongTitle().length() > 0) {
									trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								String status;
								// A status of 0 is shown as offline and any other value as online,
								// followed by the listener counts and bitrate, one per line.
								if (metadata.status != 0) {
									status = getString(R.string.metadata_status_online);
								} else {
									status = getString(R.string.metadata_status_offline);
								}
								metadataText = status + lineSep +
														getString(R.string.metadata_current_listeners,
																metadata.currentListeners,
																metadata.uniqueListeners) +
														lineSep +
														getString(R.string.metadata_peak_listeners,
																metadata.peakListeners) +
														lineSep +
														getString(R.string.metadata_max_listeners,
																metadata.maxListeners) +
														lineSep +
														getString(R.string.metadata_bitrate,
																metadata.bitrate);
							} else {
								trackInfoTitle = item.title;
							}
							// Artist, album and year are cleared so onPrepareDialog hides those
							// sections for this item, and the scroll resets to the top.
							trackInfoShoutcast = metadataText;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							hasNewBadHtml(item.uri);
						}
					});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettings; if the
		// permission is now granted the pending ringtone save resumes, otherwise the request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Back from Android settings page.
				// Proceed with setting ringtone.
				if (pendingRingtoneType != -1
						&& pendingRingtoneIndex != -1) {
					requestSaveRingtone(pendingRingtoneType, pendingRingtoneIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A background of -1 keeps the current one; the foreground goes to applyThemeColor, where -1
	 * means take it from the theme.
	 */
	@Override
	protected void applyColors(int background, int foreground) {
		if (background != -1) {
			backgroundColor = background;
			LinearLayout controls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColor(foreground);
	}

	/**
	 * The view is looked up lazily; playTrack and onStop set it to null to force a fresh lookup.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * With -1 the primary colour is the text colour of the toolbar_theme attribute; if that
	 * attribute resolves to 0, primaryColor keeps its earlier value. The secondary colour is
	 * derived from the primary through the same theme, or equals it when the theme is absent. The
	 * colours are then applied as SRC_IN tints and text colours.
	 */
	private void applyThemeColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(
					this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getAttrResourceId(
				this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryColor);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this playlist; for example, while
		// another screen's playlist plays, the play button stays visible here.
		boolean normalPlay = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (normalPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (normalPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Plays the list row at listIndex: marks it current, hands the playlist to the service, and
	 * starts the play action with that track index. Nothing happens if the adapter has no item
	 * there or the service is not connected.
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(
				listIndex) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			// The playlist is set on the bound service directly before the play intent is sent.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", listIndex);
			startService(serviceIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// If the connection is not up yet, binding runs onServiceConnected, which refreshes
			// the controls itself.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent,
						playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}

	}

	/**
	 * Connection to the player service. On connect it refreshes the controls, starts blinking when
	 * this playlist is paused, and reconciles playlists: a non-empty service playlist that is the
	 * same replaces ours, so its current index and state are kept; an empty one receives ours.
	 * Pending autoplay is then consumed and the shuffle and repeat icons updated.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name, IBinder service) {
			// The binder only carries a reference to the service; get() may return null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			refreshPlayerControls();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()
						&& audioService.getState()
						== AudioService.PlaybackState.Paused) {
					if (statusBlinker != null) {
						statusBlinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// serviceBinding stays true here; onStop clears both flags together.
					if (servicePlaylist != null && servicePlaylist.size()
							!= 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// Same rule as refreshPlaylistView: the requested track plays only if the
					// service is stopped or paused on another playlist. The autoPlayPending branch
					// below plays track 0 without that check.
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
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it calls switchCache and then mergeAndDelete
	 * with this screen's cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460567_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cachedMetadata = null;
		}
	};

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state, and then picks a
	 * playlist source. The source is the saved or expanded playlist from the manager when the
	 * arrays are expandable, otherwise a playlist built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460567_activity_title);
		ViewStub viewStub = (ViewStub)
				findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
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

		// This local shadows the field: it is also set when a pending info fetch was restored,
		// which forces a load age of 0 further down.
		boolean showingTrackInfo = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}

		// Restores everything onSaveInstanceState wrote; the keys must match there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(
					"StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so recreating the activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already loading, expandable arrays lead to a load with age 0 while
		// track info is involved, else one day (86,400,000 ms). Otherwise the playlist is built in
		// place and shown at once.
		if (!Audio460567_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460567_track_types,
					R.array.Audio460567_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long ageMillis = -1;
				if (this.showingTrackInfo
						|| showingTrackInfo) {
					ageMillis = 0;
				} else {
					ageMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(ageMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio460567/playlist_11";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio460567_track_files,
						R.array.Audio460567_track_titles,
						R.array.Audio460567_track_descriptions,
						R.array.Audio460567_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();

				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A load started earlier is still running: after recreation the restored flags are
			// kept; on a fresh start they are recomputed. The spinner resumes if the manager is
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460567_track_types,
						R.array.Audio460567_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio460567_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adGate = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adGate);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 derives the control colours from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown during the
	 * fetch. Both are removed with removeDialog, so this runs again for each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView
									(trackInfoView).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress dialog cancels the fetch and clears
								// pendingItem, so showTrackInfo is not expected to follow.
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Share is forced into the action bar or removed; refresh is kept only when needRefreshAction
	 * is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's createOptionsMenu, not onCreateOptionsMenu.
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels the info fetch, drops the service reference and stops the blinker.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;
		statusBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the list scroll position and playlist state each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * For manager playlists only: EXPANDED triggers a new expansion, SAVED reloads with a one-day
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460567_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
			Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores. The scroll offset is read live from the dialog's scroll view
	 * only while dialog 2 is shown; otherwise the last stored offset is saved.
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
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the player and cache services once, registers the three
	 * receivers with the local broadcast manager, and refreshes the controls. The null checks on
	 * the receivers stop a second onStart from registering them twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		PlayerType newType = PodcastPreferences.getPlayerType(this);
		playerType = newType;

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev717264.app887919.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent,
					playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same step as the player, and onStop unbinds both
			// together.
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter skipFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			skipFilter.addAction
					("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			skipFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			skipFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			skipFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			skipFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, skipFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction
					("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction
					("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction
					("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlayerControls();
	}

	/**
	 * Saves a manager playlist unless a save is already running, cancels the cache task, unbinds
	 * both services if a bind was started, and unregisters the receivers. The flag check matters
	 * because unbinding a connection that was never bound throws IllegalArgumentException.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio460567_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// Cached views are dropped so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Called from onPause and before a manual refresh; commit writes synchronously. The player
	 * state and current track are stored only when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION means no item is fully visible, and it is stored as 0. getPreferences is
			// this activity's own file, separate from getPrefs.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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

	/**
	 * Scrolls to the stored position, 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen; most control
	 * and broadcast handling depends on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
					   && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of queueing; null
	 * or empty text is ignored.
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
	 * The same click listener handles both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Each entry uses the row position as its item id and the action as its group id, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * invalid position adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires a phone; the notification and alarm entries do
				// not.
				if (ringtoneEnabled && hasPhoneService()) {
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
	}

	// Item selected in the playlist adapter.
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getString(
				R.string.Audio460567_activity_title);
	}

	// Menu item selected from context menu or PlaylistAdapter.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedPosition = item.getItemId();
		if (selectedPosition == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Setting pendingItem before showDialog(3) matters: onPrepareDialog starts the fetch
			// for that item.
			case 6: {
				// Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedPosition);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Groups 1 to 3 use the same code for the ringtone type, and the write-settings screen
			// is visited first when needed.
			case 1: {
				if (!ringtoneEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestSaveRingtone(1, selectedPosition);
				} else {
					requestWriteSettings(1, selectedPosition);
				}
				break;
			}
			case 2: {
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestSaveRingtone(2, selectedPosition);
				} else {
					requestWriteSettings(2, selectedPosition);
				}
				break;
			}
			case 3: {
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestSaveRingtone(3, selectedPosition);
				} else {
					requestWriteSettings(3, selectedPosition);
				}
				break;
			}
			// Share text comes from describeTrack, with the app name as the fallback for empty
			// text.
			case 4: {
				if (!shareContextEnabled) {
					break;
				}

				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(selectedPosition);
					if (shareItem != null) {
						String sharePlaylistText = describeTrack(shareItem);
						if (sharePlaylistText.length() == 0) {
							sharePlaylistText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, sharePlaylistText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			// Starts a cached download that triggers playback of the row when done. The
			// PendingIntent carries a play request with index, playlist id, manager prefix, title
			// and a nested PendingIntent that reloads the saved playlist. Streams and items that
			// are not downloadable are skipped.
			case 11: {
				// Download the track and play it once it is cached.
				if (playlist == null) {
					break;
				}
				AudioItem item1 = playlist.getItem(selectedPosition);
				if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream()) {
					break;
				}
				// Each PendingIntent gets its own request code from IdGenerator, so the play and
				// load PendingIntents stay separate instead of matching one another.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = item1.title;
				Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", selectedPosition);
				playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
							currentPlaylist.playlistId);
				}
				playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
						Audio460567_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
				}
				Intent loadIntent = Audio460567_PlaylistManager.createLoadIntent(this,
						"Audio460567_playlist.json");
				playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (autoplayIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// Without a bound cache service the download is sent as a started-service intent
				// with the same autoplay PendingIntent.
				if (audioCacheService != null) {
					audioCacheService.download(item1.uri, false, true, autoplayIntent);
				} else {
					Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(serviceIntent);
				}
				getEventName();
				getString(R.string.Audio460567_activity_title);
				break;
			}
			// Queues a download without autoplay, through the bound service if present or through
			// a DOWNLOAD intent otherwise.
			case 12: {
				if (playlist == null) {
					break;
				}
				AudioItem item1 = playlist.getItem(selectedPosition);
				if (item1 == null || !item1.isDownloadable() || item1.type.isLiveStream()) {
					break;
				}
				Intent serviceIntent;
				if (audioCacheService == null) {
					serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
					startService(serviceIntent);
				} else {
					audioCacheService.queueDownload(item1.uri);
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem item1 = playlist.getItem(selectedPosition);
				if (item1 == null) {
					break;
				}
				audioCacheService.cancelDownload(item1.uri);
				break;
			}
			case 14:
				// FALL THROUGH
			case 15: {
				playTrack(selectedPosition);
				getEventName();
				getString(R.string.Audio460567_activity_title);
				break;
			}
			// Pause (16), stop (17) and restart (18) act on the service only when the row is the
			// current item of the playlist it is playing.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(selectedPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(selectedPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			// Restart seeks the current item to 0; in both branches the cached size is reset to 0
			// when a cache service is bound, and the list is redrawn.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean samePlaylist = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(selectedPosition)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(selectedPosition), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(selectedPosition), 0);
						changed = true;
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
			// Deletes the cached file, through the bound service or a DELETE intent.
			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem item1 = playlist.getItem(selectedPosition);
				if (item1 == null) {
					break;
				}
				if (audioCacheService == null) {
					Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
					startService(serviceIntent);
				} else {
					audioCacheService.deleteCache(item1.uri);
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}


	/**
	 * Handles the control bar buttons. Previous and next go to the service when it plays this
	 * playlist; otherwise they only move this playlist's current index and redraw the list. Repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		// Plays this playlist's current index, or 0 without a playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getString(
						R.string.Audio460567_activity_title);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	// Menu item selected from options menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int viewId = item.getItemId();
		if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
		} else if (viewId == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio460567_activity_title);
			handled = true;
		} else if (viewId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (viewId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
		} else if (viewId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
		} else if (viewId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (viewId == R.id.share) {
			String shareAudioText = "";
			boolean playing = audioService != null && audioService.isPrepared();
			if (playing) {
				String albumName = audioService.getNowPlayingText();
				if (albumName != null && albumName.length() > 0) {
					if (!albumName.equals(getString(R.string.no_track))) {
						shareAudioText = getString(
								R.string.listening_to,
								albumName);
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					if (shareAudioText.length() > 0) {
						shareAudioText += " ";
					}
					shareAudioText += item1.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					shareAudioText = describeTrack(item1);
				}
			}
			if (shareAudioText.length() == 0) {
				shareAudioText = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareAudioText);
			startActivity(shareIntent);
			handled = true;
		} else if (viewId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (viewId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, as resolved by
	 * getShuffleMode and getRepeatMode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int viewId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = shuffleMenu.findItem(viewId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int viewId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						viewId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						viewId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						viewId = R.id.repeat_mode_single;
						break;
				}
				item = repeatMenu.findItem(viewId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For dialog 2, fills the sections from the track info fields: artist, album, year,
	 * trackInfoShoutcast and description each show their heading, rule and text only when
	 * non-empty. For dialog 3, starts the info fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled when the info is not meant to be showing or the view has not been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
			}
			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			boolean forShow = trackInfoArtist != null
					&& trackInfoArtist.length() > 0;
			if (forShow) {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.VISIBLE);
				}
				if (artistRule != null) {
					artistRule.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.GONE);
				}
				if (artistRule != null) {
					artistRule.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumRule = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
			forShow = trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0;
			if (forShow) {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.VISIBLE);
				}
				if (albumRule != null) {
					albumRule.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.GONE);
				}
				if (albumRule != null) {
					albumRule.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}

			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearRule = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
			forShow = trackInfoYear != null
					&& trackInfoYear.length() > 0;
			if (forShow) {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.VISIBLE);
				}
				if (yearRule != null) {
					yearRule.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.GONE);
				}
				if (yearRule != null) {
					yearRule.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}

			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			forShow = trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0;
			if (forShow) {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.VISIBLE);
				}
				if (shoutcastRule != null) {
					shoutcastRule.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.GONE);
				}
				if (shoutcastRule != null) {
					shoutcastRule.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}

			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRule = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
			forShow = trackInfoDescription != null
					&& trackInfoDescription.length()
							   > 0;
			if (forShow) {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.VISIBLE);
				}
				if (descriptionRule != null) {
					descriptionRule.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, when the restored offset can
					// be applied; it is only restored when a description is shown.
					final ScrollView scroller = (ScrollView)
							trackInfoView.findViewById(
									R.id.scrollview);
					if (scroller == null) {
						return;
					}
					scroller.post(
							new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(
											0, trackInfoScrollY);
								}
							});
				}
			} else {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.GONE);
				}
				if (descriptionRule != null) {
					descriptionRule.setVisibility(View.GONE);
				}
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Without a pending item there is nothing to fetch and the dialog stays as it is.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(
							new Runnable() {
								@Override
								public void run() {
								}
							});
				}
				return;
			}


			if (item.type.isLiveStream()) {
				// A live stream whose uri matches lastBadHtml is shown right away with empty
				// metadata instead of being queried.
				if (!hasNewBadHtml(item.uri)) {
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				final TrackInfoTask.Listener callback =
						new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
				metadataTask = new StreamInfoTask(callback);
				metadataTask.execute(item.uri);
			} else {
				// Every task reports through a callback that calls showTrackInfo with this item,
				// which closes the progress dialog.
				pendingItem = item;
				TrackInfoTask.Listener callback = null;
				callback = new TrackInfoTask
								   .Listener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					metadataTask = assetInfoTask;
					try {
						String fromUri = item.uri;
						// Asset paths are relative to the playlist folder, or to
						// Audio460567/playlist_11 without a playlist. For example, uri a.mp3
						// becomes Audio460567/playlist_11/a.mp3; an empty folder leaves the uri
						// unchanged.
						String audioFolder = playlist != null ? playlist.folder : "Audio460567/playlist_11";
						if (audioFolder != null && !"".equals(audioFolder)) {
							fromUri = audioFolder + "/" + fromUri;
						}
						AssetFileDescriptor afd = getAssets().openFd(fromUri);
						assetInfoTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(
									new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Audio460567.this,
													getString(
															R.string.could_not_get_information_about_file,
															item.uri)
													, Toast.LENGTH_LONG).show();
										}
									});
						}
						return;
					}
				} else {
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					metadataTask = remoteTask;
					remoteTask.execute(item.uri);
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone types passed by requestSaveRingtone, and each maps to
	 * its RingtoneManager type when storage was granted. The pending request is cleared whatever
	 * the outcome, including other request codes.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Records the request, then sets the sound if storage write permission is held. Otherwise it
	 * asks for the permission, showing an explanation dialog first when the platform requires one;
	 * the type doubles as the request code so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestSaveRingtone(
			int ringtoneType,
			int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;
		int permission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show prompt explaining the permission is needed.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field because the dialog may answer after other calls;
								// the negative button and dismissal clear the pending request.
								ActivityCompat.requestPermissions(
										Audio460567.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE,
										}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				};
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
						}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1: {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared only on the direct path; the permission paths keep the values for the result
			// callback.
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The result arrives
	 * in onActivityResult as request 50, which resumes the save; declining clears the pending
	 * request.
	 */
	private void requestWriteSettings(
			final int ringtoneType,
			int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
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
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		};
		showConfirmDialog(getString(
				R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * SEQUENTIAL uses the plain shuffle icon in the secondary colour; SHUFFLE keeps the current
	 * drawable in the primary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * OFF uses the plain icon in the secondary colour; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		int color;
		switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to this playlist, reshuffling it when turned on, then to the service's
	 * playlist. The service's playlist is reshuffled only when there is no local playlist or
	 * hasSameOrder reports a different order. The mode is then shown on the icon, stored under
	 * PLAYLIST_MODE for loadShuffleMode, and a toast is shown only when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores it under
	 * REPEAT_MODE, which loadRepeatMode reads back; a null message shows no toast.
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Takes RingtoneManager type constants, not the 1 to 3 codes; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for the ringtone type a phone. Each failure shows its own toast. The actual work is done by
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int listIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(listIndex)) {
			item = playlist.getItem(listIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(serviceIntent);
		}
	}

	/**
	 * Builds a listening_to text from the title plus whichever of album, artist and year are
	 * non-empty, comma separated in parentheses, with the uri appended for remote items. For
	 * example, title Song, no album, artist A, year 1999 and a remote uri gives Song (A, 1999)
	 * followed by a space and the uri. Without a title only the uri is used; a null item gives
	 * listening_to with an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String tracktext = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				tracktext = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validYear = year != null && year.length() > 0;

				if (validAlbum || validArtist || validYear) {
					tracktext += " (";
					if (validAlbum) {
						tracktext += album;
						if (validArtist) {
							tracktext += ", " + artist;
						}
						if (validYear) {
							tracktext += ", " + year;
						}
					} else if (validArtist) {
						tracktext += artist;
						if (validYear) {
							tracktext += ", " + year;
						}
					} else if (validYear) {
						tracktext += year;
					}
					tracktext += ")";
				}
				if (item.isRemote()) {
					if (tracktext.length() > 0) {
						tracktext += " ";
					}
					tracktext += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					tracktext = item.uri;
				}
			}
		}
		tracktext = getString(R.string.listening_to, tracktext);
		return tracktext;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts from the service to the control bar, but only while the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(
					action)) {
				String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				int svcPlayerType = intent.getIntExtra(
						"com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
						0);
				AudioService.PlaybackState playbackState = AudioService
																   .PlaybackState.valueOf(
						state);
				// Preparing shows the now playing text with the pause button and zero progress;
				// Playing refreshes everything, which restarts the progress updater; Paused starts
				// the blinker; Stopped resets the controls and blanks the title unless it already
				// shows no_track. The list is redrawn after every state change.
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					}
					case Playing: {
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						resetStatusBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						resetStatusBlink();
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED"
							   .equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeCurrent(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED"
							   .equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(
					action)) {
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(
					action)) {
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(
					action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. A load or expansion replaces the playlist, reapplies the
	 * stored shuffle and repeat modes, and hands it to the service. After a load the playlist is
	 * also saved again and the controls refreshed. Expansion results and expansion errors stop the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// playlist shown so far; a service with no playlist counts as the same.
				boolean samePlaylist = audioService != null &&
											   (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerControls();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()
								&& audioService.getState()
								== AudioService.PlaybackState.Paused) {
							if (statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, it is rebuilt from the resource arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null &&
											   (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio460567_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					selectPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460567.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the field; it holds a PlaylistStatus name, and only
				// ERROR_EXPANDING is acted on.
				String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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

		// Hands the new playlist to the service, keeping the currently playing track selected.
		private void selectPlaylist(Playlist loadedPlaylist) {
			// Called after playlist was set to loadedPlaylist, so the matches test below compares
			// the service playlist with the new one.
			if (audioService == null || loadedPlaylist == null) {
				return;
			}
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist in the service is left alone, so playback started
					// elsewhere keeps running.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// The service's index is kept if its item is still the one playing; otherwise
					// the playing item is found in the new playlist by item, then by uri. For
					// example, a track that moved from row 2 to row 5 is matched at row 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's player state before it replaces the
				// service's playlist.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
}
