/*
 * Drives a playlist screen for a bound audio playback service. When not already bound, onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers; onStop
 * saves, unbinds both services and unregisters the receivers. The playlist is either built
 * directly from string-array resources in onCreate or, when expandable, obtained from
 * Audio460594_PlaylistManager through LOAD, EXPAND and SAVE intents whose results arrive in
 * PlaylistManagerReceiver. Playback state flows back through AudioServiceReceiver and the service
 * connection into the seek bar, time labels, title and play/pause buttons. Shuffle and repeat
 * modes are persisted in shared preferences and pushed to both the local and the service's
 * playlist, and a per-row context menu offers track info, sharing, cache actions and setting a
 * track as a system sound.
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

public class Audio460594 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
	 * the fixed key "none".
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	/**
	 * Runs when the bind requested in onStart or playTrack completes. It stores the service,
	 * refreshes the controls, reconciles the service's playlist with the local one, and then
	 * consumes any pending auto-play request, so those fields must already be set by onCreate
	 * before binding finishes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder's reference can return null, which is why each following step rechecks
			// audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Refreshing first makes the seek bar, times and title reflect the service before the
			// playlist is reconciled below.
			refreshPlaybackUi();
			// A paused session is shown by blinking the current-time label, the same cue
			// AudioServiceReceiver gives on a Paused broadcast.
			if (audioService != null && isPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours with auto-play off, so
				// connecting never starts playback on its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack comes from the launching intent. It plays only if the service is
				// stopped, or paused on a different playlist, so a paused session of this playlist
				// is left alone. Example: extra 3 while the service is paused on another playlist
				// calls playTrack(3); either way the request is cleared so it fires at most once.
				if (autoPlayTrack >= 0) {
					int trackIndex = autoPlayTrack;
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(trackIndex);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed last because the mode getters can fall back to the playlist
			// or service objects set just above.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};
	
	/**
	 * Once the cache service is bound, the active cache file is switched, the per-activity cache
	 * file is merged in and deleted, and only then is a PlaylistCacheTask started, so the task
	 * runs after both calls.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460594_cache.dat");
			cacheSyncTask = new PlaylistCacheTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			nowPlayingTask = null;
		}
	};
	
	/**
	 * Each tick flips the current-time label between visible and invisible; blinkHelper.start is
	 * used for the paused state and stopBlinking ends it with the label forced visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once per second while it is playing: it reposts itself with a 1000 ms
	 * delay only when isPlaying is true, so a pause or stop ends the loop and refreshPlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					String seekDisplayText;
					// A position of -1 from the service is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						seekDisplayText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(position);
						seekDisplayText = "0:00";
					}
					setCurrentTimeText(seekDisplayText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The refresh action view exists only after onCreateOptionsMenu; when it is not there yet,
	 * startProgressWhenReady records the request so the menu code starts the animation once the
	 * item is found.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}
	
	/**
	 * Clears the deferred flag as well, so a menu created later does not restart an animation that
	 * has already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Brings every playback control in line with the service. The seek bar is looked up again on
	 * each call because onStop nulls it. When this playlist is the service's, the bar is enabled
	 * and filled from the service; otherwise every control is reset to its empty state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when the view is not cached yet, no text has
					// been set, or the text is the no-track placeholder; playTrack nulls
					// trackTitleView to force this, while an error message already shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String seekDisplayText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						seekDisplayText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						seekDisplayText = "0:00";
					}
					setCurrentTimeText(seekDisplayText);
					int duration = audioService.getDuration();
					String totalTimeText;
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					}
					else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					// Polling is started only while the service is actually playing; a paused
					// session shows a fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh. Only user drags act: they seek the
				// service only while this playlist is playing, but the current-time label follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.action.SAVE", null, this, Audio460594_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460594_playlist.json");
		Audio460594_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * -1 means not resolved yet; onCreate fills it from AppTheme, and the share actions pass it to
	 * AppTheme.getAppName.
	 */
	int themeIndex = -1;
	
	/**
	 * Background pass that reconciles each playlist entry's cache record with the files on disk
	 * and with the service's playback state. doInBackground returns whether any record changed,
	 * and onPostExecute then redraws the list. onStop cancels it with cancel(true).
	 */
	final class PlaylistCacheTask extends AsyncTask {
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if (playlist != null && audioCacheService != null) {
				// Both settings are read once per pass, so a change made during the loop takes
				// effect on the next pass.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist an empty placeholder item is used, so isSameAs matches
					// no row and no row gets a playback status.
					final AudioItem playingItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// isCancelled is checked on each iteration so a cancel from onStop ends the
					// loop early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uriString = item.uri;
						
						boolean itemIsPlaying = item.isSameAs(playingItem);

						// Reconciliation rules: a record flagged downloaded whose file is missing,
						// or with caching disabled, loses the flag; a record in state DOWNLOADED
						// without the flag gets the flag if its file exists, else its state goes
						// to NONE. Example: the flag is set but fileName is empty, so hasItemFile
						// is false and setItemDownloaded(uri, false) runs.
						if (audioCacheService.hasCacheItem(uriString)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uriString);
							if (cacheItem.downloaded) {
								boolean hasItemFile = cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (!hasItemFile) {
									//Cached file was deleted
									audioCacheService.setItemDownloaded(uriString, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasItemFile = cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (hasItemFile) {
									audioCacheService.setItemDownloaded(uriString, true);
								}
								else {
									audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
							
							CacheItem.CacheState cacheState;

							cacheState = cacheItem.state;
							// With auto-download on, a QUEUED record is handed to the download
							// queue, but only for downloadable items that are not live streams.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								//Item is ready to download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.queueDownload(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlaylistPlaying || !itemIsPlaying) {
									//Item is not the one currently playing
									audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
						}

						// From here on, only the service's current item of this playlist
						// continues, to have its live status stamped.
						if (!isPlaylistPlaying || !itemIsPlaying) {
							continue;
						}
						// Maps service state to a cache status: playing and streaming gives
						// STREAMING, playing otherwise gives PLAYING, paused gives PAUSED, and any
						// other state leaves the record untouched.
						CacheItem.CacheState cacheState;
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								cacheState = CacheItem.CacheState.STREAMING;
							}
							else {
								cacheState = CacheItem.CacheState.PLAYING;
							}
						}
						else {
							if (audioService.isPaused()) {
								cacheState = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
						}
						audioCacheService.setItemStatus(uriString, cacheState);
						itemsChanged = true;
					}
				}
				else {
					// Without a bound audio service only the file checks run; no playback statuses
					// are written.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uriString = item.uri;
						
						if (audioCacheService.hasCacheItem(uriString)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uriString);
							if (cacheItem.downloaded) {
								boolean hasItemFile = cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (!hasItemFile) {
									//Cached file was deleted
									audioCacheService.setItemDownloaded(uriString, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasItemFile = cachingEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (hasItemFile) {
									audioCacheService.setItemDownloaded(uriString, true);
								}
								else {
									audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
						}
					}
				}
			}
			
			return itemsChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground only ever returns a boolean, so this cast cannot fail.
			boolean itemsChanged = (Boolean)result;
			// Skipping after cancellation avoids redrawing the list once onStop has torn the
			// screen down.
			if (!isCancelled() && itemsChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * State behind DIALOG_TRACK_INFO: showTrackInfo fills these fields, onPrepareDialog copies
	 * them into trackInfoView, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares item URIs against this; it is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Chooses the playlist path: true means the playlist comes from the manager (load, expand,
	 * save on stop, reload on restart); false means it is built from resources in onCreate.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set false in onCreate; when true, refreshPlaylistView and onServiceConnected play the first
	 * track.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	/**
	 * Null until the menu is inflated, and also when the refresh action is removed because no
	 * refresh is needed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onPrepareDialog skips filling when it is false.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader nowPlayingTask;
	
	/**
	 * setAsSound refuses to work unless external storage reports MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Turns AudioService broadcasts into control updates. Every broadcast is ignored unless the
	 * service holds this activity's playlist, so playback started elsewhere does not drive this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws for any other string, including null.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					// Paused shows the play button and starts the blinking time label.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					// Playing runs a full refresh, which also restarts the one-second position
					// polling.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Stopped zeroes the position, and blanks the title unless it already shows
					// the no-track placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing already shows the pause button and the now-playing text, with the
					// position at zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after any state change so they reflect the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar may be null between onStop and the next refresh, in which case the
				// position is not shown.
				if (seekBar != null) {
					String seekDisplayText;
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					seekDisplayText = TimeFormatter.format(position);
					setCurrentTimeText(seekDisplayText);
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder. A non-empty text is blanked when the
				// service is stopped and the title is not the placeholder, matching what the
				// Stopped case shows.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast with no message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * View references looked up lazily by the setter helpers; onStop nulls seekBar and
	 * trackTitleView so they are found again in the next layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio460594_PlaylistManager, which hands the resulting playlist over through its static
	 * getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced: the service should take the new
				// playlist only if it has none or holds the old local one. This is false whenever
				// audioService is null, so the setPlaylist call below never runs without a
				// service.
				boolean serviceUsesPlaylist;
				if (audioService == null) {
					serviceUsesPlaylist = false;
				}
				else {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					serviceUsesPlaylist = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
				}
				// The modes are read before the swap and applied to the loaded playlist, so the
				// user's saved preferences win over whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460594_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the list is redrawn so the restored current index
					// is what the adapter shows.
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The playlist is saved straight back so the file carries the modes just
					// applied.
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, but without saving here, because the expand
				// request already asked the manager to save, and without a playback refresh. The
				// refresh animation stops even when no playlist was returned.
				boolean serviceUsesPlaylist;
				if (audioService == null) {
					serviceUsesPlaylist = false;
				}
				else {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					serviceUsesPlaylist = audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460594_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, ending the refresh animation; the status
				// string must be a PlaylistStatus constant name for valueOf.
				String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * The caller picks the age limit: onCreate passes 86400000 ms (one day) normally and 0 when a
	 * track info dialog is being restored, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeInMs) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.action.LOAD", null, this, Audio460594_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460594_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
		startService(intent);
	}
	
	/**
	 * Can be called from a metadata task callback, so the work is posted to handler, which was
	 * created with the activity and runs on its thread. The in-flight task fields are cleared
	 * first, then the progress dialog is removed, the dialog fields are filled and
	 * DIALOG_TRACK_INFO is shown; onPrepareDialog copies the fields into the views.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String extraContent;
					// The empty metadata object is compared by identity, as elsewhere in this
					// class.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						extraContent = "";
						trackInfoTitle = item.title;
					}
					else {
						String newLine = System.getProperty("line.separator");
						// The stream's song title is appended after a blank line. Example: item
						// "Radio One" with song "Tune" gives "Radio One", newline, newline,
						// "Tune"; an empty song title leaves just "Radio One".
						trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? item.title + newLine + newLine + trackMetadata.getSongTitle() : item.title;
						StringBuilder s = new StringBuilder();
						// Any non-zero status is shown as online.
						boolean isOnline = trackMetadata.status != 0;
						s.append(getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
						s.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(newLine);
						s.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(newLine);
						s.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(newLine);
						s.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
						extraContent = s.toString();
					}
					trackInfoShoutcast = extraContent;
					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// only title, stream statistics and description are shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back or a tap outside goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause is shown only when playing and the service
	 * holds this playlist, so another playlist's playback always leaves play showing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * SEQUENTIAL gets the shuffle icon in the dimmer indicator color; SHUFFLE keeps the current
	 * icon and takes the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
			case SEQUENTIAL: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			}
			case SHUFFLE: {
				color = primaryColor;
				break;
			}
			default: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, saves it under
	 * PLAYLIST_MODE in getPrefs, and shows message only when it is non-empty (menu selections pass
	 * null).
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
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled separately only when its order differs from the
			// local one; if it has the same order as the local list already shuffled above, a
			// second shuffle is skipped.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the indicator color; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView == null) {
			return;
		}
		int color;
		switch (repeatMode) {
			case OFF: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			}
			case ONE_TRACK: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			}
			case ALL_TRACKS: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			}
			default: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service gets the mode through setRepeatMode, the local playlist through its field, and
	 * the choice is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created and reused, so repeated taps replace the shown text instead of queueing
	 * new toasts.
	 */
	private void showToast(String message) {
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
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play gives the service the local playlist and starts at its current index, or 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(i);
				getEventName();
				getString(R.string.Audio460594_activity_title);
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (viewId == R.id.prev) {
			// While this playlist is the service's, previous and next are sent to the service;
			// otherwise only the local current index moves and the rows redraw. isPlaylistPlaying
			// being true implies audioService is non-null.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Tapping the indicator toggles between the two modes.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {

			// Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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

	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a request is
	 * for, across permission dialogs and the settings screen; -1 means none, and each completed or
	 * abandoned request resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	/**
	 * The sound type doubles as the permission request code, so cases 1 to 3 in
	 * onRequestPermissionsResult map back to it. If storage permission is missing, the method
	 * returns and the flow continues in that callback; if granted, the type is mapped to a
	 * RingtoneManager constant and setAsSound runs now.
	 */
	private void requestRingtonePermission(final int type, final int position) {
		pendingRequestType = type;
		pendingRequestIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the explanation dialog comes first and the
			// request is made only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio460594.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestType = -1;
										pendingRequestIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
			}
			return;
		}
		int soundType;
		switch (type) {
			case 1: {
				soundType = RingtoneManager.TYPE_RINGTONE;
				setAsSound(position, soundType);
				break;
			}
			case 2: {
				soundType = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(position, soundType);
				break;
			}
			case 3: {
				soundType = RingtoneManager.TYPE_ALARM;
				setAsSound(position, soundType);
				break;
			}
			default:
				break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Runtime write-settings permission exists only from API level M (23); earlier levels
		// count as always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}
	
	/**
	 * Sends the user to the system write-settings screen for this package; the answer comes back
	 * in onActivityResult under REQUEST_WRITE_SETTINGS, which is kept distinct from the permission
	 * codes 1 to 3.
	 */
	private void requestSettingsPermission(final int type, final int position) {
		pendingRequestType = type;
		pendingRequestIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
	}

	/**
	 * Each entry stores the row position as its item id and the action as its group id;
	 * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
	 * the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are valid here; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int soundTypeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				soundTypeNameId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeNameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeNameId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(soundTypeNameId);
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio, and setAsSound then refuses ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		//May be null if device does not support telephony
		return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, and telephony for ringtones; each failure shows its own toast and stops. The
	 * work itself is done by SetRingtoneService, which receives the item, the playlist folder and
	 * the sound type.
	 */
	private void setAsSound(int position, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem;
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}
		else {
			audioItem = null;
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
		
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
		
		startService(serviceIntent);
	}
	
	/**
	 * Group ids that tell context actions apart in onContextItemSelected; they must stay distinct
	 * from one another.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;

	private static final int GROUP_PLAY = 14;
	private static final int GROUP_ENQUEUE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;

	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Codes 1 to 3 come from requestRingtonePermission. A grant finishes the pending request with
	 * the stored row; a denial does nothing. The pending fields are cleared in every case,
	 * including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}
	
	/**
	 * On return from the settings screen, a granted permission continues to the storage-permission
	 * step with the remembered request; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					requestRingtonePermission(pendingRequestType, pendingRequestIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position given in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1) {
			//No value specified. Not from our context menu.
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Only the item is recorded here; showing the progress dialog lets onPrepareDialog
			// start the metadata lookup for it.
			case GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			// Write-settings permission is checked before storage permission; without it the
			// settings screen is shown first and the flow resumes in onActivityResult.
			case GROUP_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					}
					else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			}
			case GROUP_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					}
					else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			}
			case GROUP_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					}
					else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			}
			case GROUP_SHARE: {
				if (!shareAllowed) {
					break;
				}
				String textToSend = null;
				Intent shareIntent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String nowPlayingText = getNowPlayingText(audioItem);
						// Falls back to a "listening to" text naming the app when the item yields
						// no text.
						textToSend = (nowPlayingText.length() != 0) ? nowPlayingText : getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			// Builds a PendingIntent that starts AudioService at this row, carrying the playlist
			// id, the manager prefix, the title and a nested PendingIntent that reloads the
			// playlist file, then asks the cache service to download the item and fire it. Each
			// PendingIntent gets its own IdGenerator request code so they are not merged with one
			// another. Without a bound cache service the same request goes through a DOWNLOAD
			// intent.
			case GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist filePlaylist = playlist;
						String trackTitle = audioItem.title;
						
						Intent startAudioServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
						startAudioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
						startAudioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (filePlaylist != null) {
							startAudioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", filePlaylist.playlistId);
						}
						startAudioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460594_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							startAudioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio460594_PlaylistManager.createLoadIntent(this, "Audio460594_playlist.json");
						startAudioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, startAudioServiceIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getString(R.string.Audio460594_activity_title);
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Bound: queue the download directly; unbound: start the cache service with a DOWNLOAD
			// intent and auto-play off.
			case GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both actions start the row at once through playTrack.
			case GROUP_PLAY:
			case GROUP_ENQUEUE: {
				playTrack(position);
				getEventName();
				getString(R.string.Audio460594_activity_title);
				break;
			}
			// Pause, stop and reset act only on the row that is the current track of the playlist
			// the service is playing.
			case GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			}
			case GROUP_STOP: {
				if (audioService != null && playlist != null) {
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			}
			// The current track is also rewound with seekTo(0); any other row only gets
			// setItemSize(uri, 0) on its cache record. Rows redraw only when something was reset.
			case GROUP_RESET_POSITION: {
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						positionReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case GROUP_DELETE_CACHED_FILE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}
			// Unknown groups go to super; every group handled above returns true even when nothing
			// could be done.
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Moves the local current index, fetches the item through the adapter (so trackIndex must be
	 * valid for it), gives the service the playlist and sends a play intent with TRACK_INDEX.
	 * trackTitleView is nulled so the next refresh rewrites the title. Without a bound service the
	 * same intent is used to bind, and onServiceConnected does the refresh.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Called when a loaded playlist replaces the local one. If the service's playlist differs from
	 * the current local one but is the same playlist as the loaded one, the current track is
	 * restored into the loaded list; a service playlist that is the same as neither leaves the
	 * service untouched. The loaded list then takes the service's player state and is handed to
	 * the service.
	 */
	private void syncPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					//Restore the current track, checking the saved index first
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = loadedPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True for a non-null URI other than lastBadHtml; for live streams a false result skips the
	 * metadata request and shows only the basic info.
	 */
	private boolean isNewHtml(String uriString) {
		return uriString != null && !uriString.equals(lastBadHtml);
	}
	
	/**
	 * The list position lives in the activity's own preferences, separate from the named file that
	 * getPrefs returns; a missing value scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int position = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns null only if the preferences are unavailable; a stored name must match a ShuffleMode
	 * constant, and a missing one defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences sp = getPrefs();
		return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences sp = getPrefs();
		return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when loadShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Writes listIndex, and when a playlist exists also its player state and current index, to the
	 * activity's preferences; restoreListPosition reads back listIndex. Nothing is saved when
	 * layoutManager is null.
	 */
	private void saveListPosition() {
		int firstVisible = 0;
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, and is saved as 0.
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor edit = sp.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * serviceBinding is set before bindService so onStart does not bind twice while a bind is
	 * pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates both the matching context-menu entry and its action.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private AudioService audioService;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; the metadata callbacks use
	 * it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Mirrors the text last given to setTrackTitle, even when the view is missing; it is compared
	 * with the no-track placeholder and kept across recreation.
	 */
	private String statusText;
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * True when the service holds this activity's playlist, whatever its play state; the
	 * receivers, buttons and seek bar all use this test.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds an empty playlist with its name, source, modes and owner, hands it over through
	 * setCurrentPlaylist, and passes the resource array ids the manager fills it from, asking it
	 * to save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, both of which stop
	 * the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460594_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460594/playlist_38";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio460594_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460594_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460594_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460594_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460594_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460594_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Rotation is recorded in onCreate; autoPlayTrack holds the track index from the launching
	 * intent, -1 meaning none.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. Pending auto-play uses the same rule as onServiceConnected, and whichever
	 * of the two runs first with a service consumes the request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460594));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		boolean isPlaylistPlaying;
		if (autoPlayTrack >= 0) {
			isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending) {
			isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
				playTrack(0);
			}
		}
		else {
			return;
		}
		autoPlayPending = false;
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indices, such as a click on no row, are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getString(R.string.Audio460594_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	private Toast toast = null;

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460594_activity_title);
	}

	/**
	 * Placeholder colors kept until applyThemeColor runs at the end of onCreate.
	 */
	private int primaryColor = 0XDFFFFFFF;
	private int indicatorColor = 0XDFFFFFFF;
	private int backgroundColor;
	
	@Override
	protected final void applyColors(int newBackgroundColor, int foregroundColor) {
		if (newBackgroundColor != -1) {
			backgroundColor = newBackgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	/**
	 * With -1, the primary color is the toolbar theme's text color; when no toolbar theme is set,
	 * the previous primaryColor stays. The indicator color is a secondary shade of the primary
	 * when a toolbar theme exists, else the primary itself. The colors are then applied to the
	 * buttons, labels and indicators.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		indicatorColor = primaryColor;
		int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}

	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later placeholder checks see the
	 * latest text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Forces the label visible, since a blink cycle could otherwise end with the time hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Formats title, artist, album and year, then wraps the result in the listening_to string.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Remote
	 * items get a space and their URI appended; an item with no title uses its URI or an empty
	 * string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				StringBuilder sb = new StringBuilder();
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				sb.append(title);
				if (hasArtist || hasAlbum || hasYear) {
					sb.append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					}
					else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ").append(year);
						}
					}
					else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
				}
				if (item.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.uri);
				}
				nowPlayingText = sb.toString();
			}
			else {
				String uriTitle = item.uri;
				nowPlayingText = (uriTitle != null && uriTitle.length() > 0) ? item.uri : "";
			}
		}
		else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460594_activity_title);
		// NO_ID leaves the inflated root with the id from its own layout; if inflation yields
		// nothing the stub is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}
		boolean restoringTrackInfo;
		// Restoring after recreation: a pending track-info item counts as showing track info, and
		// either case makes the playlist load below use an age limit of 0 instead of one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from its
		// saved file; otherwise the playlist is built right here from the resource arrays and
		// shown. When it is loading, its broadcast will deliver the playlist; only a fresh start
		// recomputes the expandable flag, and a running expansion restarts the refresh animation.
		if (!Audio460594_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio460594_track_types, R.array.Audio460594_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460594/playlist_38";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio460594_track_files, R.array.Audio460594_track_titles, R.array.Audio460594_track_descriptions, R.array.Audio460594_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio460594_track_types, R.array.Audio460594_track_files);
			}
			if (Audio460594_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColor(-1);
	}

	/**
	 * The info dialog is created once and refilled by onPrepareDialog each time it is shown;
	 * cancelling the progress dialog cancels the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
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
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only an active lookup is cancelled and its dialog removed.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Only the metadata task and the blink timer are stopped here; bindings and receivers are
	 * released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}
	
	/**
	 * For the info dialog, each section (artist, album, year, stream statistics, description)
	 * shows its heading, line and text only when its text is non-empty, and hides all three
	 * otherwise. For the progress dialog, the metadata lookup is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled once the dialog has been closed.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView == null) {
					break;
				}
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String titleTextViewValue;
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleTextViewValue = getString(R.string.track_has_no_title);
					}
					else {
						titleTextViewValue = trackInfoTitle;
					}
					titleTextView.setText(titleTextViewValue);
				}
				TextView artistTextView;
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				TextView albumTextView;
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				TextView yearTextView;
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				TextView shoutcastTextView;
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				TextView descriptionTextView;
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until after the pending layout pass, so
							// the saved offset is applied to the laid-out description.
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
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				// A null item, such as after recreation with nothing pending, removes the dialog
				// through a posted runnable rather than during preparation.
				final AudioItem item = gettingTrackInfoItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
					break;
				}
				// A live stream whose URI equals lastBadHtml shows basic info without a request;
				// any other stream starts a StreamInfoTask.
				if (item.type.isLiveStream()) {
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, TrackMetadata.empty());
					}
					else {
						gettingTrackInfoItem = item;
						TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackMetadata trackMetadata) {
								// An empty result shows the basic info; the dialog switch is
								// posted to the handler.
								if (trackMetadata == TrackMetadata.empty()) {
									trackInfoTask = null;
									gettingTrackInfoItem = null;
									if (handler != null) {
										final AudioItem trackInfoItem = item;
										handler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(trackInfoItem, TrackMetadata.empty());
											}
										});
									}
									return;
								}
								trackInfoTask = null;
								showTrackInfo(item, trackMetadata);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					break;
				}
				// Other items are read as assets or as remote files, and the same listener handles
				// both results.
				gettingTrackInfoItem = item;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {

					@Override
					public void onTrackInfo(TrackMetadata tagValues) {
						if (tagValues == TrackMetadata.empty()) {
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								final AudioItem trackInfoItem = item;
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackInfoItem, TrackMetadata.empty());
									}
								});
							}
							return;
						}
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (tagValues == null) {
							showTrackInfo(item, TrackMetadata.empty());
						}
						else {
							showTrackInfo(item, tagValues);
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetInfoTask;
					try {
						String uriString = item.uri;
						// Asset paths are prefixed with the playlist folder. Example: folder
						// "Audio460594/playlist_38" and URI "a.mp3" open
						// "Audio460594/playlist_38/a.mp3"; an empty folder leaves the URI
						// unchanged.
						String folder = playlist != null ? playlist.folder : "Audio460594/playlist_38";
						if (folder != null && !"".equals(folder)) {
							uriString = folder + "/" + uriString;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uriString);
						assetInfoTask.execute(assetFileDescriptor);
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
					}
				}
				else {
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(item.uri);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the radio items that match the current shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = shuffleSubmenu.findItem(menuItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					// Any mode not listed falls back to checking the OFF item.
					default:
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = repeatSubmenu.findItem(menuItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items set handled to false so super also receives them; repeat items need a
		// playlist and otherwise fall through to super.
		boolean handled = true;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.refresh: {
				// The list position is saved first so refreshPlaylistView can scroll back to it
				// after the playlist is rebuilt.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio460594_activity_title);
				break;
			}
			case R.id.share: {
				// The service's now-playing text is preferred unless it is the placeholder, with
				// the URI appended for remote items; otherwise the playlist's current item is
				// used, and finally a text naming the app.
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String statusText = audioService.getNowPlayingText();
					nowPlaying = (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) ? getString(R.string.listening_to, statusText) : "";
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(item1);
				}
				String textToSend = (nowPlaying.length() != 0) ? nowPlaying : getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
				startActivity(shareIntent);
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the action bar with its icon when enabled and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when a refresh is needed; a deferred animation request is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change teardown; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is not written.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * For expandable playlists, the manager's stored status decides what to do: EXPANDED rebuilds
	 * from resources, SAVED reloads the file with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio460594_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services, unregisters the receivers, and drops cached views so they are found
	 * again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Audio460594_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both connections are released together because onStart binds them as a pair.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		stopRefreshAnimation();
	}
	
	private PlaylistCacheTask cacheSyncTask;

	/**
	 * Binds both services once, registers the three local receivers, then refreshes the controls.
	 * The bind is asynchronous, so this refresh uses whatever service reference is held, and
	 * onServiceConnected refreshes again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460594.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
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
}
