/*
 * Drives an Android playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies of tracks. Results from the audio service, the playlist manager and the
 * ringtone service arrive as local broadcasts, and inner receivers turn them into UI updates.
 * onStart binds both services and registers the receivers; onStop saves the playlist, unbinds the
 * services and unregisters the receivers. The state they share is the playlist field, the
 * audioService reference and the cached views, and many methods call isSamePlaylist to decide
 * whether the controls reflect this screen. Shuffle and repeat modes persist in shared preferences
 * and are pushed to both the local playlist and the service's playlist when they change.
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
import android.graphics.PorterDuff.Mode;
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

import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for its PlaylistAdapter, so list rows and buttons both end up in playTrack, onClick or
 * onContextItemSelected.
 */
public class Audio460774 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  		}
	}

  /**
   * Updates the controls from AudioService broadcasts. Every action is ignored unless the service
   * currently holds this screen's playlist, so playback started from another screen never changes
   * these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
  		@Override
  		public void onReceive(Context context, Intent intent) {
		  String action = intent.getAction();
		  if (!isCurrentPlaylistPlaying()) return;
		  if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
			  // The state arrives as an enum constant name. A missing extra makes valueOf throw
			  // NullPointerException and an unknown name throws IllegalArgumentException, so the
			  // sender must always include a valid PlaybackState name.
			  String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
			  intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			  AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
			  switch (state) {
			  // Preparing shows the service's now-playing text, switches to the pause button and
			  // rewinds the position display to 0:00 before any position update arrives for the
			  // new track.
			  case Preparing:
				  if (audioService != null) {
			  		setTrackTitle(audioService.getNowPlayingText());
				  }
			  	updatePlayPauseButtons(true);
			  	resetBlinkingText();
			  	if (seekBar != null) {
				  seekBar.setProgress(0);
			  	}
			  	setCurrentTimeText("0:00");
			  	break;
			  case Playing:
			  	refreshPlaybackUi();
			  	updatePlayPauseButtons(true);
			  	resetBlinkingText();
			  	break;
			  // Paused keeps the position but starts the blinker, which toggles the current-time
			  // view until resetBlinkingText stops it on a later Preparing, Playing or Stopped
			  // state.
			  case Paused:
			  	updatePlayPauseButtons(false);
			  	if (blinker != null) {
				  blinker.start();
			  	}
			  	break;
			  case Stopped:
			  	// onStop drops the seek bar reference, so a Stopped broadcast arriving afterwards
			  	// looks the view up again before resetting it.
			  	if (seekBar == null) {
				  seekBar = (SeekBar)findViewById(R.id.seekbar);
			  	}
			  	if (seekBar != null) {
				  seekBar.setProgress(0);
			  	}
			  	setCurrentTimeText("0:00");
			  	updatePlayPauseButtons(false);
			  	resetBlinkingText();
			  	// A real title, meaning anything but the "no track" text, is blanked on stop. This
			  	// leaves an empty title line rather than the name of the track that just ended.
			  	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				  setTrackTitle("");
			  	}
			  	break;
			  default:
			  	// Do nothing
			  	break;
			  }
			  // Rows show per-track playback state, so every state change redraws the whole list
			  // rather than a single row.
			  RecyclerView.Adapter adapter = recyclerView.getAdapter();
			  if (adapter != null) {
				  adapter.notifyDataSetChanged();
			  }
		  } else
		  if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
			  // Moves the seek bar to the broadcast position and shows it as formatted text.
			  // Nothing happens while the seek bar reference is null, for example between onStop
			  // and the next refreshPlaybackUi.
			  if (seekBar != null) {
				  int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
				  seekBar.setProgress(position);
				  setCurrentTimeText(TimeFormatter.format(position));
			  }
		  } else
		  if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			  String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
			  // Missing or empty text becomes the "no track" label. While the service is stopped,
			  // a real title that is already showing is blanked instead, which matches the Stopped
			  // case above.
			  if (title == null || title.length() == 0) {
				  title = getString(R.string.no_track);
			  } else if (audioService != null &&
				  audioService.getState() == AudioService.PlaybackState.Stopped &&
				  statusText != null && !statusText.equals(getString(R.string.no_track))) {
				  title = "";
			  }
			  setTrackTitle(title);
		  } else
		  if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
				  && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
			  // Only ERROR reaches this branch, because the first test already excludes
			  // TRACK_CHANGED. The error message, if the extra is present, replaces the track
			  // title.
			  String statusMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
			  if (statusMessage != null) {
				  setTrackTitle(statusMessage);
			  }
		  }
  		}
	}

	/**
	 * Listens for the results of the SetRingtoneService request that setAudioAs starts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// No action is taken for either result.
        	if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
  		}
	}
	
	/**
	 * Applies PlaylistManager results: a loaded or expanded playlist replaces the field, a missing
	 * saved playlist triggers an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
        	if ("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// forceUpdate is true when the service exists and either has no playlist or has
        		// one that isSamePlaylist reports equal to the old field. For example, a service
        		// playing another screen's list gives false, so that playback is not redirected to
        		// this list.
        		boolean forceUpdate = !(audioService == null || audioService.getPlaylist() != null
        				&& !audioService.getPlaylist().isSamePlaylist(playlist));
        		// Modes are read before the field is replaced because getRepeatMode and
        		// getShuffleMode can fall back to the current playlist. The loaded list then
        		// inherits the user's settings instead of whatever modes the saved file held.
        		RepeatMode savedRepeatMode = getRepeatMode();
        		ShuffleMode savedShuffleMode = getShuffleMode();
        		Playlist loadedPlaylist = Audio460774_PlaylistManager.getLoadedPlaylist();
        		if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		playlist.repeatMode = savedRepeatMode;
	        		playlist.shuffleMode = savedShuffleMode;
	        		// syncServicePlaylist runs before refreshList, so the list is drawn with the
	        		// current index already taken over from the service.
	        		syncServicePlaylist(playlist);
					refreshList();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
					// Hands the playlist, now carrying the restored modes, back to the manager to
					// be written to its file.
					savePlaylistToService();
	        		if (forceUpdate) {
	        			// audioService cannot be null here, because forceUpdate is only true when
	        			// the service exists.
	        			audioService.setPlaylist(playlist);
	        			audioService.startPosition = 0;
	        		}
	        		refreshPlaybackUi();
	        		
	        		// refreshPlaybackUi does not start the blinker, so a paused session on this
	        		// playlist restarts it here to keep the paused look.
	        		if (audioService != null && isCurrentPlaylistPlaying() &&
	        				audioService.getState() == AudioService.PlaybackState.Paused) {
	        			if (blinker != null) {
	        				blinker.start();
	        			}
	        		}
        		}
			} else if ("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so the playlist is rebuilt from the track
				// resources; the result comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Follows the same steps as PLAYLIST_LOADED but without the save and the playback
        		// UI refresh. Afterwards it stops the spinner that expandPlaylist started, whether
        		// or not a playlist was produced.
        		boolean forceUpdate = !(audioService == null || audioService.getPlaylist() != null
        				&& !audioService.getPlaylist().isSamePlaylist(playlist));
        		RepeatMode savedRepeatMode = getRepeatMode();
        		ShuffleMode savedShuffleMode = getShuffleMode();
        		Playlist loadedPlaylist = Audio460774_PlaylistManager.getLoadedPlaylist();
        		if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		playlist.repeatMode = savedRepeatMode;
	        		playlist.shuffleMode = savedShuffleMode;
	        		syncServicePlaylist(playlist);
	        		refreshList();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	        		if (forceUpdate) {
	        			audioService.setPlaylist(playlist);
	        			audioService.startPosition = 0;
	        		}
        		}
        		stopRefreshSpinner();
			} else if (!"com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this point, because the first test filters out
				// PLAYLIST_SAVED. A status name that is not a PlaylistStatus constant makes
				// valueOf throw.
				String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					// Only an expansion failure is handled, since that is the case where the
					// refresh spinner was started and is still running.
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
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Background pass that reconciles cache records with the files on disk. It is started when the
	 * cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
    /**
     * True while the track-info dialog is open. It is saved across recreation so that
     * onPrepareDialog refills the dialog only when it should be visible.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area. It is captured in onSaveInstanceState and reapplied
     * after the dialog has been laid out.
     */
    int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog; showTrackInfo fills them and onPrepareDialog copies them
	 * into the views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Track whose metadata is currently being fetched. It is saved in the instance state, so after
     * recreation the progress dialog starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;						// Handles extracting metadata from audio
													// files.
	volatile String lastBadHtml;
	
	/**
	 * Each constant serves both as a permission request code and as a pendingType value, so
	 * onRequestPermissionsResult can map a code back to a ringtone type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	
	/**
	 * Ids of the managed dialogs; they are built in onCreateDialog and filled or started in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Keys in the activity preference file. The stored values are enum constant names, which the
	 * load methods parse with valueOf.
	 */
	private static final String REPEAT_PREF_ID = "REPEAT_MODE";
	private static final String SHUFFLE_PREF_ID = "PLAYLIST_MODE";
	
	private static boolean firstRun = true;
	
	private static MivorioActivity.AdGate adsHelper = new MivorioActivity.AdGate();
	
	private static final String eventName = "Audio".toLowerCase() + "_event";
	
	/**
	 * Runs on a background thread and returns a Boolean that tells onPostExecute whether any cache
	 * record changed, so the list is redrawn only when something did. It reaches the activity
	 * through the public field, which must be set before execute.
	 */
	static final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		public Audio460774 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to check, and false
			// means the list is not redrawn.
			Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					if (activity.audioCacheService != null) {
					}
				}
				return false;
			}
			
			boolean valid = false;
			// Both settings are read once per pass. With caching disabled, every downloaded mark
			// fails the file check below and is cleared.
			boolean maintainCacheFiles = CacheSettings.isCacheEnabled();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
			boolean dataChanged = false;
			AudioItem trackItem = null;
			if (activity.audioService != null) {
				// Playback states are reconciled only when the service is playing this playlist;
				// otherwise the else branch just validates download marks.
				boolean playingCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				
				if (playingCurrent) {
					trackItem = activity.audioService.getCurrentItem();
                }
				
	    		valid = true;
				int N = playlist.size();
				for (int i = 0; i < N; ++i) {
					// Checked for each item so that onStop's cancel ends the pass quickly.
					// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task,
					// so partial results cause no redraw.
					if (isCancelled()) return dataChanged;
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					// Marks the single item the service is on; the end of the loop sets that
					// item's playback state.
					boolean itemIsInProgress = playingCurrent && item.isSameAs(trackItem);
					String key = item.uri;
					if (activity.audioCacheService.hasCacheItem(key)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
						
						// Validate whether items marked downloaded are still downloaded.
						if (cacheItem.downloaded) {
							// A downloaded mark survives only if caching is enabled and the named
							// file exists under the cache path; otherwise the mark is cleared and
							// the record counts as changed.
							valid = (maintainCacheFiles &&
		                        	activity.audioCacheService != null &&
		                        	cacheItem.fileName != null &&
		                        	cacheItem.fileName.length() > 0 &&
		                        	new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
							if (!valid) {
								activity.audioCacheService.setItemDownloaded(key, false);
								dataChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// An item whose state is DOWNLOADED but whose flag is off gets the
							// flag if the file exists, or falls back to NONE if it does not.
							// Either way the record changed.
							valid = (maintainCacheFiles && activity.audioCacheService != null && cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0
								&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
							if (valid) {
								activity.audioCacheService.setItemDownloaded(key, true);
							} else {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
							dataChanged = true;
						}
						
						// Validate whether queued items should still be queued
						CacheItem.CacheState checkState = cacheItem.state;
						// With auto-download on, items that are still queued are queued again,
						// except items that are not downloadable and live streams.
						if ((autoDownloadEnabled) && (checkState == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.queueDownload(item.uri);
							}
						} else
						// Validate whether in-progress items should continue in-progress
						if ((checkState == CacheItem.CacheState.PLAYING ||
							checkState == CacheItem.CacheState.STREAMING) && !itemIsInProgress) {
							// Items left in the PLAYING or STREAMING state that the service is not
							// on are marked STOPPED, which clears state left over from earlier
							// playback.
							activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
							dataChanged = true;
						}
					}
					
					// The service's current item gets its live state: STREAMING or PLAYING while
					// playing, PAUSED while paused. In any other service state the item is left
					// unchanged and the loop moves on.
					if (playingCurrent && itemIsInProgress) {
						CacheItem.CacheState newState;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								newState = CacheItem.CacheState.STREAMING;
							} else {
								newState = CacheItem.CacheState.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							newState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
						activity.audioCacheService.setItemStatus(key, newState);
						dataChanged = true;
					}
				}
	    	} else {
	    		// Without the audio service only download marks are validated; playback states
	    		// stay as they are.
	    		valid = true;
				int N = playlist.size();
				for (int i = 0; i < N; ++i) {
					if (isCancelled()) return dataChanged;
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					String key = item.uri;
					if (activity.audioCacheService.hasCacheItem(key)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
						
						// Validate whether items marked downloaded are still downloaded.
						if (cacheItem.downloaded) {
							valid = (maintainCacheFiles &&
	                        	activity.audioCacheService != null &&
	                        	cacheItem.fileName != null &&
	                        	cacheItem.fileName.length() > 0 &&
	                        	new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
							if (!valid) {
								activity.audioCacheService.setItemDownloaded(key, false);
								dataChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							valid = (maintainCacheFiles &&
	                        	activity.audioCacheService != null &&
	                        	cacheItem.fileName != null &&
	                        	cacheItem.fileName.length() > 0 &&
	                        	new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
							if (valid) {
								activity.audioCacheService.setItemDownloaded(key, true);
							} else {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
							dataChanged = true;
						}
					}
				}
	    	}
			
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
			// Nothing is undone; changes already written to the cache service before cancellation
			// remain.
			return;
		}

		@Override
		protected final void onPostExecute(Object result) {
			
			// doInBackground always returns a Boolean, so the cast holds.
			boolean dataChanged = (Boolean)result;
			if (isCancelled()) return;
			if (!dataChanged) return;
			if (activity.recyclerView == null) return;
			
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	// Shows or hides the progress spinner on the "refresh" menu item.
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; it is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Starts the spinner immediately if the refresh item exists. Otherwise it sets progressActive,
	 * so that onCreateOptionsMenu starts the spinner once the item appears.
	 */
	private void toggleRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}
	/**
	 * Also clears the deferred flag, so a later menu creation does not start the spinner again.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}
	
	/**
	 * True when the track resources need the manager to expand them rather than being built in
	 * place; it decides how the playlist is loaded, saved and refreshed.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Request to start playback from track 0 once both the playlist and the service are ready.
	 * onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * -1 until onCreate reads the theme id; the id is used to look up the app name for share text.
	 */
	int themeIndex = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist position and request code of a ringtone, notification or alarm action that is
	 * waiting for permission. Both are -1 when nothing is pending and are reset after every
	 * outcome.
	 */
	private int pendingIndex = -1;
	private int pendingType = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;	// updated in onStart
	/**
	 * Last text passed to setTrackTitle. It is compared with the "no track" string to tell whether
	 * a real title is showing, and it is saved across recreation.
	 */
	private String statusText;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	/**
	 * One Toast reused by showToast, so each new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Starting colors; applyThemeColors replaces them when an accent is given or a toolbar theme
	 * attribute resolves.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int layoutBackgroundColor;
	/**
	 * Flags that gate the context-menu entries and the share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	private PlaylistLoader mediaPoller;
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService;
	/**
	 * When the service connects, this selects the cache file and calls mergeAndDelete, and only
	 * then starts a CacheSyncTask, so the pass sees the cache after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className,
	            IBinder service) {
	        // Bound to the service; cast the IBinder and get the service instance
	        ServiceBinder binder = (ServiceBinder) service;
	        audioCacheService = (AudioCacheService) binder.serviceRef.get();
	        cacheBound = true;
	        audioCacheService.switchCache("audio_cache.dat");
	        
	        audioCacheService.mergeAndDelete("Audio460774_cache.dat");
	        cacheTask = new CacheSyncTask();
	        cacheTask.activity = Audio460774.this;
	        cacheTask.execute();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	        cacheBound = false;
	        mediaPoller = null;
	    }
	};	
	private boolean serviceBound = false;
	private boolean bindingStarted = false;		// until we get connected or disconnected
	private AudioService audioService;
	/**
	 * When the service connects, this redraws the controls, reconciles the service's playlist with
	 * the local one and runs any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className,
	            IBinder service) {
	        // Bound to the service; cast the IBinder and get the service instance
	        ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        refreshPlaybackUi();
	        if (audioService != null && isCurrentPlaylistPlaying() &&
	                audioService.getState() == AudioService.PlaybackState.Paused) {
	            if (blinker != null) {
	                blinker.start();
	            }
	        }

            if (playlist != null && audioService != null) {
                Playlist injectedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without starting playback.
                if (injectedPlaylist == null || injectedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both sides hold the same list, the service's instance is adopted, so
                    // the adapter and the service share one current index and state.
                    if (playlist.isSamePlaylist(injectedPlaylist)) {
                        playlist = injectedPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(injectedPlaylist);
                        }
                    }
                }
                // An explicit auto-play track from the launching intent wins over pendingAutoPlay,
                // which starts from track 0. Like refreshList, this path plays only while the
                // service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed whether or not it played, so a later refreshList
                    // call does not play it again.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
	        
	        // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
	        // back to the service, which was not available before.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	};
	
	// Keep track of whether we're supposed to blink the text
	private boolean blinkVisible = false;
	/**
	 * Each tick flips blinkVisible and shows or hides the current-time view; resetBlinkingText
	 * stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
					View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread. It
	 * moves dialog work out of task callbacks and out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	
	 /**
	  * Copies the service position into the seek bar and the time text, then reposts itself one
	  * second later while the service is playing, so the loop stops on its own after a pause or
	  * stop.
	  */
	 private Runnable progressUpdater = new Runnable() {
		 @Override
		 public final void run() {
			 if (audioService == null) return;
			 if (seekBar != null) {
				 int pos = audioService.getCurrentPosition();
				 String s = null;
				 // The service reports -1 when the position is unknown, and the text then shows
				 // 0:00.
				 if (pos != -1) {
					 seekBar.setProgress(pos);
					 s = TimeFormatter.format(pos);
				 } else {
					 seekBar.setProgress(pos);
					 s = "0:00";
				 }
				 setCurrentTimeText(s);
				 if (audioService.isPlaying()) {
					 seekBar.postDelayed(this, 1000);
				 }
			 }
		 }
	 };

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 * refreshList or the service connection uses it once and then resets it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Set when the instance is retained across a configuration change; onPause clears it again.
	 */
	private boolean retainingConfig;
	
	/**
	 * Stores a playlist built from this screen's name, modes and owner class in the manager, then
	 * asks the manager to expand the track resources and save the result. Completion arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent musicIntent = new Intent("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.action.EXPAND", null, getApplicationContext(),
						Audio460774_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander
            = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio460774/playlist_197";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Stored in the manager's static holder before startService, so the manager finds it when
        // it handles the intent.
        Audio460774_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		// The manager receives resource ids, not contents, and reads the four arrays itself; the
		// arrays are matched by position.
		musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460774_track_files);
		musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460774_track_titles);
		musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460774_track_descriptions);
        musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460774_track_types);
        musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460774_playlist.json");
		musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(musicIntent);
		// The spinner stays on until the receiver sees PLAYLIST_EXPANDED or an ERROR with the
		// ERROR_EXPANDING status.
		toggleRefreshSpinner();
	}
	
	/**
	 * Private preference file holding the repeat and shuffle keys. It is separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins, and it defaults to OFF when unset. The playlist, service and OFF
	 * fallbacks therefore apply only if no preference object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = loadRepeatPref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}
	
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = loadShufflePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	/**
	 * Parses the stored constant name. A value that is not a RepeatMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			return RepeatMode.valueOf(
				prefs.getString(REPEAT_PREF_ID, RepeatMode.OFF.name()));
		}
		return null;
	}

	private ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			return ShuffleMode.valueOf(
				prefs.getString(SHUFFLE_PREF_ID, ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}
	
	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when nothing has been saved yet.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	private void saveListState() {
		if (layoutManager == null) return;
		// NO_POSITION, which occurs when no row is fully visible (for example with an empty list),
		// is stored as 0.
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == RecyclerView.NO_POSITION)
			firstVisiblePosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", firstVisiblePosition);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause or the
				// refresh continues.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position and handles any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
													this, this,
													playlist,
													R.layout.audio_list_row_audio460774));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		// Auto-play waits for the service. While it is not bound, both requests stay in place for
		// audioConnection to handle.
		if (playlist != null && audioService != null) {
			// An explicit track beats pendingAutoPlay. Either one plays only when the service is
			// stopped, or paused on a different playlist, so active playback of this list is not
			// interrupted. Example: the service is paused on this list and autoPlayTrack is 3;
			// nothing plays and autoPlayTrack becomes -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}
	
	// Takes over the audio service's position when it holds the same playlist.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Takes over the service's position when the service holds the same playlist. With no
		// service or no loaded list nothing happens; with no service playlist the loaded list is
		// simply handed over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist injectedPlaylist = audioService.getPlaylist();
			if (injectedPlaylist != null) {
				Playlist.prepare();
				// When the service's list already matches the field, index recovery is skipped and
				// only the player state is copied.
				if (!injectedPlaylist.matches(playlist)) {
					// If this playlist matches the one injected into the audio service,
					// then set the playlist and positions from audio service
					if (!injectedPlaylist.isSamePlaylist(loadedPlaylist)) {
						// A different list in the service is left alone; this return also skips
						// the setPlaylist call below.
						return;
					}
					// The service playlist's index is trusted only if its item is the service's
					// current item. Otherwise the current item is looked up in the loaded list,
					// first with indexOf and then by uri. Example: the index is 2 but the service
					// is on item X, found at 5 in the loaded list, so the index becomes 5.
					int currentTrack = injectedPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(injectedPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = loadedPlaylist.indexOf(currentItem);
							if (currentTrack == -1) currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							currentTrack = -1;
						}
					}
					// An index that was not found (-1) leaves the loaded list's own current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copied so the list rows show the service's playback state.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or had this same one; the loaded list
			// becomes the service's playlist, starting at position 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Shows either the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Only this screen's playlist can show as playing. When both buttons exist, exactly one of
		// them is visible afterwards.
		playing &= isCurrentPlaylistPlaying();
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
	
	private void updateShuffleIndicator(ShuffleMode mode) {
		// Looked up on every call. The SHUFFLE case only recolors the button and keeps whatever
		// drawable it already has.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, Mode.SRC_IN);
				break;
			}
		}
		
	}
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each one when
	 * shuffle is turned on, then updates the indicator, stores the preference and shows the
	 * optional message.
	 */
	private void setShuffleMode(ShuffleMode mode, String retainedMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			// The service's list is shuffled again only when there is no local list or
			// hasSameOrder reports that its order differs from the already shuffled local list.
			if (mode == ShuffleMode.SHUFFLE &&
					(playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored as the constant name that loadShufflePref parses.
				prefsEditor.putString(SHUFFLE_PREF_ID, mode.name());
				prefsEditor.commit();
			}
		}
		if (retainedMessage != null && retainedMessage.length() > 0) {
			showToast(retainedMessage);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		// OFF shows the plain icon in the secondary color, ONE_TRACK shows the repeat-one icon in
		// the accent, and ALL_TRACKS shows the plain icon in the accent.
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, Mode.SRC_IN);
				break;
			}
		}
		
	}
	
	/**
	 * Unlike shuffle, repeat is set on the service itself, then on the local playlist, the
	 * indicator and the preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String retainedMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_PREF_ID, mode.name());
				prefsEditor.commit();
			}
		}
		if (retainedMessage != null && retainedMessage.length() > 0) {
			showToast(retainedMessage);
		}
	}
	
	/**
	 * Managed dialogs are built once per id and then reused; removeDialog discards one so that the
	 * next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
			trackInfoView  = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder alertBuilder
			    = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = alertBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					// Add action buttons
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
		                       showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate spinner shown while a metadata task runs; onPrepareDialog starts the
			// task.
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling stops the task and discards the dialog, so a later request starts from
			// scratch.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	
	/**
	 * Runs before each showing. The info dialog is filled from the trackInfo fields, and the
	 * progress dialog starts the metadata fetch, whose callback is showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Filling is skipped when the dialog should not be visible or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) return;
			
			// Set text fields
			TextView targetField = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (targetField != null) {
				targetField.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
						getString(R.string.track_has_no_title));
			}
			// Each optional field hides its heading, divider and text together when empty, so no
			// empty section is shown.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			targetField = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (targetField != null) {
					targetField.setText(trackInfoArtist);
					targetField.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (targetField != null) targetField.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			targetField = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (targetField != null) {
					targetField.setText(trackInfoAlbum);
					targetField.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (targetField != null) targetField.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			targetField = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (targetField != null) {
					targetField.setText(trackInfoYear);
					targetField.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (targetField != null) targetField.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			targetField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (targetField != null) {
					targetField.setText(trackInfoShoutcast);
					targetField.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (targetField != null) targetField.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			targetField = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (targetField != null) {
					targetField.setText(trackInfoDescription);
					targetField.setVisibility(View.VISIBLE);
					// The scroll is applied in a posted runnable so that it runs after the new
					// text has been laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
					        @Override
							public final void run() {
					        	scrollView.scrollTo(0, trackInfoScrollY); 
					        }
					    });
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (targetField != null) targetField.setVisibility(View.GONE);
			}
			
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Copied to a final local because the listener below captures it, and showTrackInfo
			// clears the field.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				TrackInfoTask.Listener callback
					= new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(TrackMetadata info) {
					    	showTrackInfo(item, info);
					    }
				};
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the fetch and shows the
					// dialog at once with empty metadata.
					if (differsFromLastBad(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
				    	trackInfoTask = streamInfoTask;
				    	streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// Assets are opened at folder + "/" + uri. For example, folder
					// "Audio460774/playlist_197" and uri "a.mp3" give
					// "Audio460774/playlist_197/a.mp3"; an empty folder leaves the uri as it is.
					if (item.isAsset()) {
						AssetInfoTask task
                            = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fname = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio460774/playlist_197";
                            fname = (folder != null && !"".equals(folder)) ? folder + "/" + fname : fname;
                            task.execute(getAssets().openFd(fname));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is abandoned and the
                            // progress dialog is removed after this method returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }});
                            }
                            return;
                        }
                    } else {
                        // Other items are fetched by their uri through a RemoteInfoTask.
                        RemoteInfoTask task
                            = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
				}
			} else {
				// With no item there is nothing to fetch, so the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}});
				}
			}
			break;
		default:
			// Nothing
			break;
		}
	}
	
	/**
	 * Receives the task's result and clears the request, then on the handler's thread replaces the
	 * progress dialog with the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata is used only when it is neither null nor the very instance that
                    // TrackMetadata.empty returns. Title example: item "Radio One" with song title
                    // "Song" gives "Radio One", two line separators, then "Song".
                    if (info != null && info != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine;
                            trackInfoTitle += info.getSongTitle();
                        }
                        // Builds five lines: online or offline depending on whether status is
                        // nonzero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                            getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                +
                                newLine +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
	}
	
	/**
	 * A background of -1 keeps the current one. The accent goes to applyThemeColors, where -1
	 * means the accent is derived from the theme.
	 */
	@Override
	protected final void applyColors(int background, int accent) {
		if (background != -1) {
			layoutBackgroundColor = background;
			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null) {
		    	controlsContainer.setBackgroundColor(layoutBackgroundColor);
			}
		}
		applyThemeColors(accent);
	}
	
	private void applyThemeColors(int accentColor)
	{
		// Compute the secondary color from the theme identified by the
		// toolbar_theme attribute, if that is set.
		if (accentColor == -1) {
			// The accent comes from the toolbar theme's text color; without a toolbar_theme
			// attribute the previous accentColor is kept.
			int toolbarTheme = ThemeUtils.getAttrResourceId(Audio460774.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context primaryColor = ThemeUtils.getThemedContext(Audio460774.this, toolbarTheme);
				this.accentColor = ThemeUtils.getTextColor(primaryColor);
			}
		} else {
			this.accentColor = accentColor;
		}
		// The secondary color starts as the accent and is replaced by getSecondaryColor when the
		// toolbar_theme attribute exists.
		secondaryColor = this.accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(Audio460774.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context primaryColor = ThemeUtils.getThemedContext(Audio460774.this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(primaryColor, this.accentColor);
		}
		
		// Now that we have our secondary color, apply to text and buttons
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setColorFilter(this.accentColor, Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setColorFilter(this.accentColor, Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
        	titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
        	currentView.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setColorFilter(this.accentColor, Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setColorFilter(this.accentColor, Mode.SRC_IN);
        }
        // Both indicators get the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later give an active mode the accent.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setColorFilter(secondaryColor, Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setColorFilter(secondaryColor, Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
        	totalTimeView.setTextColor(this.accentColor);
        }
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adsHelper.isAllowed(this, "none");
	}
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
    
    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio460774_activity_title); }
	
	@Override
	protected final void setContentLayout() {
		// Set layout
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void reloadAds() {
		super.reloadAds();
		// Loads a new banner into contentAdLayout after the base class reload.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
        
	}
	
	private static String getEventName() {
		return eventName;
	}
	
	@Override
	public final void onItemClick(int position) {
		// The adapter may report negative positions; these are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		this.getString(R.string.Audio460774_activity_title);
	}
	
	/**
	 * Makes the position current, hands the playlist to the service and sends a play intent for
	 * that index. Nothing is sent unless the adapter has an item there and the service reference
	 * is set.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// The service receives the whole playlist before the intent, so the index refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
						 					null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(startIntent);
	        // Clearing the cached view makes setTrackTitle look it up again.
	        trackTitleView = null;
			if (!serviceBound) {
				bindingStarted = true;
				// If the connection is not up yet, this binds with the same intent, and
				// audioConnection refreshes the UI once it connects.
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
		        refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Play, pause and stop go to the service as intents. Previous and next go to the service only
	 * while it holds this playlist; otherwise they just move the local current index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                                                null, this, audioService.getClass());
                // Plays from the current index, or from 0 when there is no playlist.
                startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
		        startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                this.getString(R.string.Audio460774_activity_title);
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            break;
        case R.id.prev:
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            break;
        case R.id.next:
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist that the advance came from the user rather than
                    // from the end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast
                        = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            break;
        case R.id.indicator_shuffle:
        	{
            	// Toggles between SEQUENTIAL and SHUFFLE.
            	ShuffleMode shuffleMode = getShuffleMode();
            	if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(ShuffleMode.SHUFFLE,
            			getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(ShuffleMode.SEQUENTIAL,
            			getString(R.string.audio_shuffle_is_off));
            	}
        	}
            break;
        case R.id.indicator_repeat:
        	{
            	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for
            	// each step.
            	RepeatMode repeatMode = getRepeatMode();
            	switch (repeatMode) {
            	case OFF:
            		setRepeatMode(RepeatMode.ONE_TRACK,
            				getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
            		setRepeatMode(RepeatMode.ALL_TRACKS,
                    		getString(R.string.repeating_all_songs));
            		break;
            	case ALL_TRACKS:
            		setRepeatMode(RepeatMode.OFF,
                    		getString(R.string.repeat_is_off));
            		break;
            	default:
            		break;
            	}
        	}
            break;
		}
	}
	
	/**
	 * The item id is the playlist position and the group id is the action, as
	 * onCreateItemContextMenu sets them. An id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Was invoked from long-press on music item.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Set as ringtone.
				if (ringtoneEnabled) {
					// Write access to system settings is checked first. Without it the user is
					// sent to the system screen, and the storage permission step follows in
					// onActivityResult.
					if (canWriteSettings()) {
						requestWriteStoragePermission(REQUEST_RINGTONE_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
					}
				}
				break;
			case 2:
				// Set as notification sound.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(REQUEST_NOTIFICATION_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
					}
				}
				break;
			case 3:
				// Set as alarm sound.
                if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWriteStoragePermission(REQUEST_ALARM_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
					}
				}
				break;
			case 4:
				// Share.
                if (shareItemEnabled) {
					Intent shareIntent = null;
	                if (playlist != null) {
	                    AudioItem trackItem = playlist.getItem(index);
	                    if (trackItem != null) {
	                        // When the built text is empty, the share falls back to listening_to
	                        // with the app name.
	                        String msg = buildNowPlayingText(trackItem);
	                        String theirTitle = (msg.length() == 0) ? getString(
	                            R.string.listening_to, AppTheme.getAppName(this, themeIndex)) : msg;
	                        shareIntent = new Intent(Intent.ACTION_SEND);
	                        shareIntent.setType("text/plain");
	                        shareIntent.putExtra(Intent.EXTRA_TEXT, theirTitle);
	                    } else {
	                        Toast toast = Toast.makeText(this,
	                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
	                        toast.show();
	                    }
	                } else {
	                    Toast toast = Toast.makeText(this,
	                        R.string.error_no_playlist, Toast.LENGTH_LONG);
	                    toast.show();
	                }
	                if (shareIntent != null) {
	                    startActivity(shareIntent);
	                }
				}
				break;
			default:
				// Remaining groups
				Intent newIntent = null;
				switch (groupId) {
				case 6:
                    // Get Track Info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
					break;
				case 11:
                    // Download Track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable()
                            && (!trackItem.type.isLiveStream())) {
                        	// Separate request codes from IdGenerator keep the play and load
                        	// PendingIntents distinct. PendingIntents whose intents differ only in
                        	// extras would otherwise match an existing one and reuse it.
                        	int requestId = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String trackTitle = trackItem.title;
                            // The play intent, run by the cache service after the download,
                            // reopens this track in AudioService with the playlist id, the manager
                            // prefix, the title and a PendingIntent that loads the saved playlist.
                            Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                                Audio460774.this, AudioService.class);
                    		intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                    		intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    		if (playlistCopy != null) {
                    			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                    				playlistCopy.id);
                    		}
                    		intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                    			Audio460774_PlaylistManager.getPrefsName());
                    		if (trackTitle != null && !trackTitle.isEmpty())
                    			intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                    		Intent loadIntent = Audio460774_PlaylistManager.createLoadIntent(this,
                    				"Audio460774_playlist.json");
                    		intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                    			PendingIntent.getService(Audio460774.this,
                                    IdGenerator.next(), loadIntent, 0));
                    		PendingIntent pending = PendingIntent.getService(
                                Audio460774.this, requestId, intent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri,
                                        false, true, pending);
                                } else {
                                	Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                		null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                this.getString(R.string.Audio460774_activity_title);
                            } else {
                                Toast toast = Toast.makeText(Audio460774.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                                toast.show();
                            }
						}
					}
					break;
				case 12:
                    // Queue download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable()
                            && (!trackItem.type.isLiveStream())) {
							// Without a bound cache service, the download is requested by an
							// intent that is started after the switch.
							if (audioCacheService == null) {
								newIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
		                        newIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
		                        newIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							} else {
								audioCacheService.queueDownload(trackItem.uri);
							}
						}
					}
					break;
				case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					this.getString(R.string.Audio460774_activity_title);
					break;
				case 16:
					// Pause track
	            	if (audioService != null && playlist != null) {
	            		// Pause and stop act only when this index is the current track of the
	            		// service's playlist and that playlist is this one.
	            		boolean canProcess = false;
	            		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	            			canProcess = playlist.isCurrentIndex(index);
	            		}
	            		if (canProcess) {
		            		audioService.startPosition = 0;
	                        audioService.setAutoPlay(false);
		            		newIntent = new Intent(audioService.getPauseAction(),
	            				null, this, audioService.getClass());
		            	}
	            	}
					break;
				case 17:
					// Stop track
	            	if (audioService != null && playlist != null) {
	            		boolean canProcess = false;
	            		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	            			canProcess = playlist.isCurrentIndex(index);
	            		}
	            		if (canProcess) {
		            		audioService.startPosition = 0;
	                        audioService.setAutoPlay(false);
		            		newIntent = new Intent(audioService.getStopAction(),
	            				null, this, audioService.getClass());
		            	}
	            	}
					break;
		        case 18:
					// Remove from cache
	            	if (audioService != null && playlist != null) {
	            		// Sets the item's cached size to 0; for the current track the service is
	            		// first rewound to 0 without auto-play.
	            		boolean requiresRedraw = false;
	            		boolean canProcess = false;
	            		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	            			canProcess = playlist.isCurrentIndex(index);
	            		}
	            		if (canProcess) {
	            			// Queue audio service to repeat from start.
		            		audioService.startPosition = 0;
	                        audioService.setAutoPlay(false);
	                        audioService.seekTo(0);
	            			if (audioCacheService != null) {
	            				audioCacheService.setItemSize(playlist.getUri(index), 0);
	            			}
	            			requiresRedraw = true;
	            		} else {
	            			// Free the particular item
		            		if (audioCacheService != null) {
	            				audioCacheService.setItemSize(playlist.getUri(index), 0);
	            				requiresRedraw = true;
	            			}
	            		}
	            		if (requiresRedraw) {
	            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            			if (adapter != null) {
	            				adapter.notifyDataSetChanged();
	            			}
	            		}
	            	}
                    break;
				case 19:
                    // Delete downloaded track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                            	newIntent =
                            		new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
                            			getApplicationContext(), AudioCacheService.class);
                                newIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", trackItem.uri);
                            } else {
                            	audioCacheService.deleteCache(trackItem.uri);
                            }
                        }
					}
					break;
				default:
					// Unknown groups go to the base class.
					return super.onContextItemSelected(item);
				}
				// Intents built by the cases above are started here, after the switch.
				if (newIntent != null) {
					startService(newIntent);
				}
			}
			// Every recognized group returns true, even when its conditions meant nothing
			// happened.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
	 * If access was granted, the pending action continues to the storage-permission step;
	 * otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestWriteStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes are the REQUEST_ constants, each mapping to a ringtone type. pendingIndex must
	 * still be set when this runs, and both pending values are cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			// If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	           && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			// If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	           && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case REQUEST_ALARM_PERMISSION:
			// If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	           && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Inflates the controls, wires the buttons and restores the dialog and refresh state. It then
	 * builds the playlist from resources, asks the manager to load it, or waits for a manager that
	 * is already working.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio460774_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own root view.
			stub.setInflatedId(View.NO_ID);
		    // Inflate ViewStub before get view
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
        // Cached button fields are reused by updatePlayPauseButtons, which looks them up again
        // only when they are null.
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
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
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
        
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}
		
		// Restore legacy dialog state if applicable
		boolean showLastTrackInfo = false;
		// Restores the values written by onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending metadata request means its progress dialog will be shown again.
            showLastTrackInfo = pendingTrackInfoItem != null;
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
			
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent activityIntent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation does not start playback again.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		
		pendingAutoPlay = false;
		// Create playlist from local items, or load it via the playlist manager.
		if (!Audio460774_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio460774_track_types, R.array.Audio460774_track_files);
			// Can Refresh if playlist is aged out.
	        if (playlistExpandable) {
	        	needRefreshAction = true;
				// Loads the manager's saved file, with a maximum age of 86400000 ms (24 hours), or
				// 0 while a track-info dialog is being restored. The result arrives as
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylistFromService((showLastTrackInfo || showingTrackInfo) ?
					0L : 86400000L);
			} else {
				// A plain playlist is built in place from the four resource arrays and shown at
				// once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		        playlistExpander.name = "Audio460774/playlist_197";
		        playlistExpander = playlistExpander.addTracks(this,
	                R.array.Audio460774_track_files, R.array.Audio460774_track_titles,
	                R.array.Audio460774_track_descriptions, R.array.Audio460774_track_types);
	        	playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		        playlistExpander.shuffleMode = getShuffleMode();
		        playlistExpander.repeatMode = getRepeatMode();
		        playlistExpander.ownerClassName = getClass().getName();
		        playlist = playlistExpander.build();
		        
	        	refreshList();
	        }
		} else {
			// While the manager is busy, its broadcasts will deliver the playlist; only the
			// refresh flag and the spinner are set up here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460774_track_types, R.array.Audio460774_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio460774_PlaylistManager.isExpanding(this)) {
				toggleRefreshSpinner();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors derive the accent from the theme.
        applyThemeColors(-1);
	}
	
	/**
	 * Each entry uses its group as the action code and its item id as the position. Invalid
	 * positions get no menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
		// The ringtone entry appears only on devices with telephony.
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareItemEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(
	        		MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        	if (shareItem != null) {
	        		shareItem.setShowAsAction(
	        			MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        } else {
	        menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (progressActive) {
        		toggleRefreshSpinner();
        	}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Checks the submenu entries that match the current modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subItem = item.getSubMenu();
			if (subItem != null) {
				MenuItem subMenuItem = subItem.findItem(
					(getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subItem = item.getSubMenu();
			if (subItem != null) {
				RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem subMenuItem = subItem.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The shuffle choices also fall through to the base class, because handled becomes false. The
	 * repeat choices need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
	    // Handle item selection
	    switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.refresh:
        	// Saves the list position before the playlist is rebuilt.
        	saveListState();
			expandPlaylist();
			getEventName();
			this.getString(R.string.Audio460774_activity_title);
            break;
        case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
            }
            break;
        case R.id.stop:
			if (audioService != null) {
        		startService(new Intent(audioService.getStopAction(),
    					null, this, audioService.getClass()));
            }
        	break;
        case R.id.share:
        {
            // Share text prefers the service's now-playing text plus the uri of a remote item.
            // Otherwise it uses the local current item, and otherwise listening_to with the app
            // name.
            String txt = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                    && !(trackTitle.equals(getString(R.string.no_track)))) {
                    txt = getString(R.string.listening_to,
                        trackTitle);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (txt.length() > 0) {
                        txt += " ";
                    }
                    txt += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                txt = buildNowPlayingText(playlist.getCurrentItem());
            }
            String theirTitle = (txt.length() == 0) ? (getString(
                R.string.listening_to, AppTheme.getAppName(this, themeIndex)))
                : txt;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, theirTitle);
            startActivity(shareIntent);
        }
            break;
        default:
            handled = false;
            break;
        }
		if (handled) {
			return true;
		} else {
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retention; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
	public void onPause() {
    	super.onPause();
    	
    	saveListState();
    	retainingConfig = false;
    }

	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    	return;
    }
    
	/**
	 * For expandable playlists, a last manager status of EXPANDED starts a new expansion, and
	 * SAVED reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460774_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylistFromService(86400000L);
	        }
		}
	}

	/**
	 * Binds both services once per start; bindingStarted prevents a second bind before the
	 * connection arrives. Each receiver is registered only if it is not registered already.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Read player type from preferences.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
        if (!serviceBound && !bindingStarted) {
        	bindingStarted = true;
        	Intent startIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
        			this, AudioService.class);
        	startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so onStop unbinds both together.
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register broadcast listeners
        if (audioServiceReceiver == null) {
			// Covers the actions that AudioServiceReceiver handles; TRACK_CHANGED is delivered but
			// has no effect.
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
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) 
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
        
        // Refreshes immediately; until the service binds this shows the idle state, and
        // audioConnection refreshes again on connection.
        refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Save list to file.
		if (playlistExpandable && Audio460774_PlaylistManager.isSavingOrExpanding(this) == false) {
			// Reached only for expandable playlists while the manager is not saving or expanding.
			savePlaylistToService();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds whenever a bind was requested, even if the connection never arrived.
		if (serviceBound || bindingStarted) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		// Unregister broadcast listeners
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The view references are dropped so they are looked up again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		
		stopRefreshSpinner();
	}
	
	
	@Override
	public void onDestroy() {
		// Cancels any metadata fetch and stops the blinker before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	
    /**
     * The keys mirror the reads in onCreate. The description scroll is captured only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (pendingTrackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Always call the superclass so it can restore the view hierarchy
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * True whenever the service holds this playlist, whatever its playback state. False when there
	 * is no service or no playlist.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void showToast(String message)
	{
		// Empty messages are ignored; otherwise the single Toast is created once and its text
		// replaced on later calls.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			} else {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved file if it is no older than the given age; the answer
	 * comes back as a broadcast.
	 */
	private void loadPlaylistFromService(long expirationTimeMs) {
        Intent musicIntent = new Intent("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.action.LOAD", null,
                                    this, Audio460774_PlaylistManager.class);
        musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460774_playlist.json");
        musicIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMs);
        startService(musicIntent);
	}
	
	/**
	 * The playlist goes through the manager's static holder, since the intent only names the file.
	 */
	private void savePlaylistToService() {
        Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460774.PlaylistManager.action.SAVE", null,
                                    this, Audio460774_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460774_playlist.json");
        Audio460774_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
	}

	/**
	 * Looks up the seek bar again and resets everything to idle unless the service holds this
	 * playlist. Otherwise it sets the range, the time texts and the title from the service and
	 * starts the progress loop while playing.
	 */
	void refreshPlaybackUi() {

		SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
		this.seekBar = seekBar;
        if (seekBar == null) return;

        if (audioService == null || !isCurrentPlaylistPlaying()) {
        	seekBar.setEnabled(false);
        	seekBar.setProgress(0);
        	updatePlayPauseButtons(false);
        	setCurrentTimeText("0:00");
        	setTotalTimeText("0:00");
        	
        	setTrackTitle(getString(R.string.no_track));
        	resetBlinkingText();
           	RecyclerView.Adapter adapter = recyclerView.getAdapter();
           	if (adapter != null) {
           		adapter.notifyDataSetChanged();
           	}
    		return;
        }
        
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
	        seekBar.setMax(audioService.getDuration());

            int pos = 0;
            // The title is taken from the service only when no real title is showing, so a title
            // set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String s = "0:00";
            pos = audioService.getCurrentPosition();
            if (pos != -1) {
            	seekBar.setProgress(pos);
            	s = TimeFormatter.format(pos);
            } else {
            	seekBar.setProgress(0);
            }
            setCurrentTimeText(s);
            
            s = "0:00";
            pos = audioService.getDuration();
            if (pos != -1) {
            	s = TimeFormatter.format(pos);
            }
            setTotalTimeText(s);
            
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
        	seekBar.setProgress(0);
        }
        
        // A new listener replaces the previous one on each refresh. Only touch changes are
        // handled: the service seeks only for this playlist, but the time text follows the finger
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(
					SeekBar seekBar, int progress,
					boolean fromTouch) {
				if (fromTouch && audioService != null) {
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar arg0) {
			}
        
        });

        updatePlayPauseButtons(audioService.isPlaying());

	}
	
	private void setTrackTitle(String text)
	{
		// statusText is updated even when no view exists yet, so the title is kept for saving and
		// for later comparisons.
		this.statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Returns the "listening to" text to share for the given track.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	{
		// Builds title, then artist, album and year in parentheses, skipping empty parts, plus the
		// uri for remote items. Example: title "Song", artist "A", no album, year "1999" gives
		// "Song (A, 1999)". Without a title only the uri is used.
		String msg = "";
        if (trackItem != null && trackItem.title != null
            && trackItem.title.length() > 0) {
            msg += trackItem.title;
            String artist = trackItem.artist;
            String album = trackItem.album;
            String year = trackItem.year;
            boolean hasArtist = (artist != null
                && artist.length() > 0);
            boolean hasAlbum = (album != null
                && album.length() > 0);
            boolean hasYear = (year != null
                && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                msg += " (";
                if (hasArtist) {
                    msg += artist;
                    if (hasAlbum) {
                        msg += ", " + album;
                    }
                    if (hasYear) {
                        msg += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            msg += year;
                        }
                    }
                }
                msg += ")";
            }
            if (trackItem.isRemote()) {
                if (msg.length() > 0) msg += " ";
                msg += trackItem.uri;
            }
        } else if (trackItem != null && trackItem.uri != null
            && trackItem.uri.length() > 0)
        {
            msg = trackItem.uri;
        }
        return getString(R.string.listening_to, msg);
	}
	
    private void resetBlinkingText() {
    	// Stops the blinker and leaves the current-time view visible; nothing happens until that
    	// view has been looked up.
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
	
	// Code to set media as ringtone
	
	private String getRingtoneTypeName(int type)
	{
		// Maps a RingtoneManager type to its label; any other type throws
		// IllegalArgumentException.
		int labelId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
		}
		return Audio460774.this.getString(labelId);
	}

	/**
	 * Requires mounted external storage, a valid position and a non-live item, then hands the
	 * item, its folder and the type to SetRingtoneService. Every refusal is reported with a toast.
	 */
	private void setAudioAs(int position, int type) {
		if (isExternalStorageMounted()) {
		    AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }
                if (trackItem != null) {			
                	if (trackItem.type.isLiveStream()) {
                		Toast toast = Toast.makeText(Audio460774.this,
                			Audio460774.this.getString(R.string.unable_to_set_live_stream,
                				getRingtoneTypeName(type)),
                			Toast.LENGTH_LONG);
						toast.show();
                		return;
                	}
                	// Notification and alarm sounds are allowed on any device; a ringtone needs
                	// telephony.
                	if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
		                Intent ringtoneIntent = new Intent(Audio460774.this, SetRingtoneService.class);
		                ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", trackItem);
		                ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
		                startService(ringtoneIntent);
                	} else {
                        Toast toast = Toast.makeText(Audio460774.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                	}
                } else {
                    Toast toast = Toast.makeText(Audio460774.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
            	Toast toast = Toast.makeText(Audio460774.this,
            		R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
		} else {
			Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Remembers the action, then asks the user to open the system write-settings screen. Declining
	 * or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int typeParam, final int index) {
		pendingType = typeParam;
		pendingIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// User clicked OK button.  Go to Settings activity.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						Audio460774.this.startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
					return;
				}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}
	
	/**
	 * Remembers the action and requests storage permission, explaining first when the system asks
	 * for a rationale. If the permission is already granted, the action runs immediately.
	 */
	private void requestWriteStoragePermission(final int typeParam, final int index) {
		pendingType = typeParam;
		pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                	getString(R.string.file_save_permission_request),
                	new DialogInterface.OnClickListener() {
		        			@Override
		        			public final void onClick(DialogInterface dialog, int which) {
		            			switch (which) {
		            			case DialogInterface.BUTTON_POSITIVE:
		            				// pendingType is the request code, so
		            				// onRequestPermissionsResult can map it back to a ringtone
		            				// type.
		            				ActivityCompat.requestPermissions(Audio460774.this,
     		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
     		                                pendingType
     		                        );
		            				break;
		            			default:
		            				pendingType = -1;
		            				pendingIndex = -1;
		            				break;
		            			}
		            			return;
		            		}
		        		},
		        		new DialogInterface.OnCancelListener() {
		        			@Override
		        			public final void onCancel(DialogInterface dialog) {
		        				pendingType = -1;
		        				pendingIndex = -1;
		        			}
		        		}
		        );

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeParam);
            }
        } else {
        	// The permission is already held, so the action runs now and the pending values are
        	// cleared.
        	switch (typeParam) {
        	case REQUEST_RINGTONE_PERMISSION:
        		setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case REQUEST_NOTIFICATION_PERMISSION:
        		setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case REQUEST_ALARM_PERMISSION:
        		setAudioAs(index, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
            pendingType = -1;
            pendingIndex = -1;
        }
    }
	
	/**
	 * Both buttons share one click handler, which tells them apart by which; cancelling goes to
	 * the separate cancel handler.
	 */
	private void showConfirmDialog(String prompt,
		DialogInterface.OnClickListener clickHandler,
		DialogInterface.OnCancelListener cancelHandler)
	{ 
		android.support.v7.app.AlertDialog.Builder alertBuilder
		    = new android.support.v7.app.AlertDialog.Builder(Audio460774.this);
		alertBuilder
		    .setMessage(prompt)
        	.setPositiveButton(android.R.string.ok, clickHandler)
        	.setNegativeButton(android.R.string.cancel, clickHandler)
        	.setOnCancelListener(cancelHandler);
		android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
	}
	
	private boolean differsFromLastBad(String html) {
		// Returns false for a null uri, and true only for a uri that differs from lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 writing system settings needs no runtime grant, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio460774.this);
		}
		return canWrite;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean isPhoneCapable() {
		// Treated as phone-capable when the telephony service is unavailable; otherwise any phone
		// type except NONE counts.
		boolean result = true;
		TelephonyManager telephonyManager =
		        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
}
