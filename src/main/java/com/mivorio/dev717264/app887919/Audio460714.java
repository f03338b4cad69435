/*
 * Drives an audio playlist screen: a Playlist built or loaded from string-array resources is shown
 * in a RecyclerView, and playback is controlled by intents sent to a bound AudioService while a
 * bound AudioCacheService tracks downloaded copies. Playback state, position, title and error
 * updates arrive as local broadcasts, and playlist load and expand results arrive from
 * Audio460714_PlaylistManager; both handlers swap in state, resync the service and refresh the
 * list. onStart binds the services and registers the receivers, and onStop saves an expandable
 * playlist, cancels CacheSyncTask, unbinds and unregisters. Repeat and shuffle modes persist in
 * private preferences and are reapplied to each arriving playlist.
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

public class Audio460714 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to AudioService broadcasts registered in onStart, but only while the service has this
	 * screen's playlist loaded (isPlayingPlaylist), so updates about a different playlist leave
	 * the controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED"
						.equals(action)) {
					String state = intent
							.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException when the STATE extra is not a
					// PlaybackState constant name and NullPointerException when it is missing, so
					// every STATE_CHANGED sender must include a valid name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState
							.valueOf(state);
					switch (playbackState) {
					// A paused track keeps its controls and shows the pause by blinking the
					// current-time text until playback resumes or stops.
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					case Playing:
						// updatePlayback re-reads duration and position and restarts the
						// one-second progressRunnable loop, which ends by itself once the service
						// is no longer playing.
						updatePlayback();
						updatePlayButtons(true);
						stopBlink();
						break;
					// While a track prepares its position is not known yet, so only the title is
					// refreshed and the bar and clock are reset to zero.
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
						// onStop clears the seekBar field, so a broadcast arriving after a restart
						// has to look the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						// The title is cleared only when it shows something other than the
						// no-track placeholder; a placeholder already on screen stays as it is.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Every state change redraws the rows so they pick up the new playback state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// The position extra is used both as seek-bar progress and as formatted time,
					// in the same unit as the duration that updatePlayback sets as the bar's max.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter
								.format(position));
					}
				} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
					// A missing or empty text falls back to the no-track string; a real text
					// becomes an empty title when the service is stopped and the screen shows
					// something other than the placeholder, matching the Stopped branch above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null
										&& !statusText
												.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED"
						.equals(action)) {

				} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title slot rather than as a toast and stay there
					// until the next title update replaces them.
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
                        setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
	 * and savePlaylist; the resulting Playlist is not in the intent but is read back from
	 * Audio460714_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before currentPlaylist is replaced: the service receives the new list
				// only if it holds none or holds a copy of this same playlist, so a different
				// playlist loaded in the service is left alone.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(currentPlaylist));
				// Modes are read before the swap so the arriving playlist takes the user's saved
				// repeat and shuffle choices instead of whatever it was stored with.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist playlist = Audio460714_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// syncPlaylist points the new list at the track the service is playing and
					// hands it to the service, so list highlight and playback agree before
					// setupList draws it.
					syncPlaylist(currentPlaylist);
					setupList();
					refreshIndicators();
					// A loaded playlist is written back at once; the EXPANDED branch below does
					// not call this because its EXPAND request already asks the manager to save
					// after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updatePlayback();
					if (audioService != null) {
						// setupList and updatePlayback do not start the blinking clock, so a
						// paused track of this playlist has it restored here.
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlink();
							}
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist exists, so the list is rebuilt from the resource arrays
				// through the manager's EXPAND action.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist playlist = Audio460714_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(currentPlaylist);
					setupList();
					refreshIndicators();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// Ends the refresh spinner that expandPlaylist started; the ERROR branch does the
				// same for ERROR_EXPANDING so a failed expand does not leave it spinning.
				stopRefreshAction();
			} else if ("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws when STATUS is not a PlaylistStatus name; a missing extra is
					// already filtered out by the null check.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * On a background thread, reconciles the AudioCacheService entry of each item in
	 * currentPlaylist with the files on disk and, when the audio service is bound, with current
	 * playback; it returns true if any entry was changed so that onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by cacheConnection before execute; the task reads the activity's playlist and both
		 * services through this reference on its worker thread.
		 */
		Audio460714 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onStop cancels the task, and a cancelled run skips the redraw so the adapter of a
			// stopped activity is not touched.
			if (!isCancelled()) {
				if (result) {
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean result = false;
			Playlist playlist = activity.currentPlaylist;
			if (playlist != null && activity.audioCacheService != null) {
				// Read once per run; every item below is judged with these two values.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item only matters when this screen's list is the one
					// loaded in the service; otherwise currentItem is AudioItem.empty() and the
					// playback-marking step further down is skipped.
					boolean isCurrentPlaylist = activity.currentPlaylist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						// cancel(true) from onStop is honoured between items through this check,
						// so a long playlist stops being scanned promptly.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isAudioListItem = audioItem
									.isSameAs(currentItem);
							if (activity.audioCacheService
									.hasCacheItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								// A downloaded flag survives only while caching is enabled and its
								// file still exists. Example: cache disabled, so eraseCache stays
								// true and setItemDownloaded(url, false) runs.
								if (cacheItem.downloaded) {
									boolean eraseCache = true;
									if (cacheEnabled) {
										if (activity.isCachedFile(cacheItem.fileName)) {
											eraseCache = false;
										}
									}
									if (eraseCache) {
										activity.audioCacheService
												.setItemDownloaded(url, false);
										result = true;
									}
								} else {
									// An entry in DOWNLOADED state without the flag is repaired
									// either way: with caching on and the file present it gets the
									// flag, otherwise its state goes back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

										boolean eraseCache = true;
										if (cacheEnabled) {
											if (activity.isCachedFile(cacheItem.fileName)) {
												eraseCache = false;
											}
										}
										if (eraseCache) {
											activity.audioCacheService
													.setItemStatus(url,
															CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService
													.setItemDownloaded(url,
															true);
										}
										result = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, a QUEUED entry is handed to the download
								// queue unless the item is a live stream or is not downloadable.
								if (autoDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									boolean queueDownload = true;
									if (audioItem.type.isLiveStream()
											|| !audioItem.isDownloadable()) {
										queueDownload = false;
									}
									if (queueDownload) {
										activity.audioCacheService
												.queueDownload(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item that is not the
									// service's current track of this playlist is out of date and
									// is set back to STOPPED.
									if (!isCurrentPlaylist || !isAudioListItem) {
										activity.audioCacheService
												.setItemStatus(url,
														CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track gets its live status: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change when stopped. This runs
							// whether or not the url had a cache entry.
							if (isCurrentPlaylist && isAudioListItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemStatus(url,
														CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
											.setItemStatus(url,
													CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the disk reconciliation runs; no playback
					// marks are set or cleared.
					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean eraseCache = true;
									if (cacheEnabled) {
										if (activity.isCachedFile(cacheItem.fileName)) {
											eraseCache = false;
										}
									}
									if (eraseCache) {
										activity.audioCacheService
												.setItemDownloaded(url,
														false);
										result = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

										boolean eraseCache = true;
										if (cacheEnabled) {
											if (activity.isCachedFile(cacheItem.fileName)) {
												eraseCache = false;
											}
										}
										if (eraseCache) {
											activity.audioCacheService
													.setItemStatus(
															url,
															CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService
													.setItemDownloaded(url,
															true);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Static, so every instance shares one gate; shouldShowAds consults it before banners load.
	 */
	static private AdGate adGate = new AdGate();

	/**
	 * Assigned in serviceConnection once the bind completes and set to null in onDestroy; playback
	 * paths check it for null because binding finishes asynchronously.
	 */
	private AudioService audioService;

	/**
	 * Assigned when cacheConnection connects; until then download and delete actions fall back to
	 * startService intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	/**
	 * Records only the cache binding; onStop decides whether to unbind both services from
	 * serviceBound and serviceBinding.
	 */
	private boolean cacheBound;

	/**
	 * True when the track resources must be expanded through the manager; it decides whether
	 * onStop saves and onRestart reloads, and is carried across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	private PlaylistLoader playlistLoader;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;


	/**
	 * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll offset.
	 */
	private View dialogView;
	/**
	 * Vertical offset of the info dialog's ScrollView, saved across recreation and reapplied after
	 * the description is laid out; reset to 0 whenever fresh info is shown.
	 */
	int scrollY;
	/**
	 * The track strings are the texts shown in info dialog 2; updateTrackInfo fills them and
	 * onSaveInstanceState stores each one.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is showing; saved as a Parcelable
	 * so a recreated activity can run the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when progress dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * A live stream whose uri equals this string skips the network fetch and shows empty metadata;
	 * it is restored from saved state under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Resolved once in onCreate through AppTheme.getThemeId and used to put the app name into
	 * fallback share text.
	 */
	int themeId = -1;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * starts the spinner when it sees the flag.
	 */
	private boolean progressWhenReady;

	/**
	 * Keeps the refresh menu item only when the playlist is expandable; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * Request to start track 0 once both playlist and service are ready; onCreate resets it to
	 * false and setupList or onServiceConnected consumes it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * setupList and onServiceConnected first sees both playlist and service serves it and resets
	 * it.
	 */
	private int autoPlayTrack = -1;

	boolean showingTrackInfo;

	/**
	 * The list this screen shows; it can be a different object from the service's playlist even
	 * when isSamePlaylist reports them equal, which is why syncPlaylist copies the playing index
	 * across.
	 */
	private Playlist currentPlaylist;

	/**
	 * These view references are found lazily, and seekBar and trackTitleView are cleared in
	 * onStop, so each setter looks its view up again when the field is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Group id and list position of a sound request waiting on the storage permission prompt or
	 * the write-settings screen; both go back to -1 once it is served or declined.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private boolean retainingInstance;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	/**
	 * All three receivers are registered with this LocalBroadcastManager, so only broadcasts sent
	 * through it inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reused by showMessage, so quick successive mode changes replace one toast's text instead of
	 * queueing several toasts.
	 */
	private Toast errorToast = null;
	/**
	 * Copy of the shown title; the receivers compare it with the no-track string and
	 * onSaveInstanceState stores it.
	 */
	private String statusText;
	/**
	 * Initial tint until applyTheme replaces it in onCreate; inactiveColor starts equal and
	 * becomes the toolbar theme's secondary colour when one is available.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
    private int controlsBackground;
	/**
	 * serviceBinding marks a bindService call whose connection has not arrived; together the two
	 * flags stop onStart from binding twice and let onStop unbind even before the connection
	 * completes.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the context-menu entries and their handling in onContextItemSelected;
	 * all start true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from
	 * info-task callbacks run on the main thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * The first argument colours the controls bar background, with -1 leaving it untouched; the
	 * second goes to applyTheme, where -1 means take the toolbar theme's text colour.
	 */
	@Override
	protected final void applyColors(int i, int j){
        if(i != -1) {
            controlsBackground = i;
            LinearLayout layout = ((LinearLayout) findViewById(R.id.music_controls));
            if (layout != null) {
                layout.setBackgroundColor(controlsBackground);
            }
        }
        applyTheme(j);
    }
	/**
	 * Checks that the item at position can become a sound of ringerType and hands the copying to
	 * SetRingtoneService; each failure is reported by a long toast instead of an exception.
	 */
	@SuppressWarnings("ConstantConditions")
	private void setAsSound(int position, int ringerType) {
		// Storage is checked first, so even a missing playlist reports the storage problem when no
		// external storage is mounted.
		if (isExternalStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				// An out-of-range position leaves audioItem null and ends in the
				// could-not-get-item toast.
				if (currentPlaylist.isValidIndex(position)) {
					audioItem = currentPlaylist.getItem(position);
				}
				if (audioItem != null) {
					boolean canSetRingtone = true;
					// Live streams are refused for every sound type; ringtones additionally need
					// telephony, so a device without a phone radio can still set notification and
					// alarm sounds.
					if (audioItem.type.isLiveStream()) {
						canSetRingtone = false;
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringerType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringerType == RingtoneManager.TYPE_RINGTONE) {
						canSetRingtone = false;
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					if (canSetRingtone) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE",
								ringerType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// getSoundTypeName throws for any value other than the alarm, notification and
			// ringtone types of RingtoneManager, so ringerType must be one of those three.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringerType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Tints the controls: play, pause, prev, next and the three texts get activeColor, and the
	 * shuffle and repeat indicators get inactiveColor until their update methods recolour them.
	 * With iconColor -1 the toolbar theme's text colour is used, or the previous activeColor is
	 * kept when the theme attribute resolves to 0.
	 */
	private void applyTheme(int iconColor) {
		if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0){
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
		} else {
			activeColor = iconColor;
		}
		// inactiveColor equals activeColor unless the toolbar theme supplies a secondary colour
		// derived from activeColor.
		inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0){
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}



	/**
	 * Finds the view on first use and does nothing when the layout lacks it; setTotalTime and
	 * setTrackTitle follow the same pattern.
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
	 * statusText is updated even if the view is missing, because it is the value the receivers
	 * test and onSaveInstanceState stores.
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
	 * A playing flag only counts for this screen's playlist, so a service playing another list
	 * leaves the play button showing; play is visible exactly when pause is hidden.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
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
	 * Rebuilds the controls from the service: with this playlist loaded it enables seeking and,
	 * once prepared, sets max to the duration, shows position and total time and starts the
	 * progress loop; otherwise it resets bar, times and title to their empty values.
	 */
	private void updatePlayback() {
		// The seek bar is found again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only when no title is set or the placeholder
					// is showing, so any other shown text, such as an error message, stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time = "0:00";
					// A position or duration of -1 is treated as unknown and shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter
								.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormatter
								.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTime(time);
					if (audioService.isPlaying()) {
						// The runnable reposts itself only while the service is playing, so the
						// loop stops by itself after pause or stop.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener replaces the previous one on each call; only user drags seek,
				// and only when this playlist is loaded, while the clock text follows any user
				// drag made with a bound service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				// The button state follows the service's playing flag, filtered again through
				// isPlayingPlaylist in updatePlayButtons.
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				// The rows are redrawn so they reflect that this playlist is not being played.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns audio_event, the lower-cased type name with an _event suffix.
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Only MEDIA_MOUNTED passes; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails the
	 * check.
	 */
	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(storageState));
	}

	/**
	 * Starts a rebuild of the playlist from the four track string arrays through
	 * Audio460714_PlaylistManager and shows the refresh spinner; the outcome returns to
	 * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio460714_PlaylistManager.class);
		// A playlist with the name, source, current modes and owner class but no tracks added here
		// is published to the manager before the service starts, since the intent itself carries
		// only resource ids and the file name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460714/playlist_152";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Audio460714_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460714_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460714_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460714_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460714_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460714_playlist.json");
		// Asks the manager to save to the same JSON file after expanding, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshAction();
	}

	/**
	 * Binds currentPlaylist to the RecyclerView, restores the saved scroll position, then serves a
	 * pending auto-play request if the service is already connected.
	 */
	private void setupList() {
		if (recycler == null) {
			return;
		}
		// Later playlists are swapped into the existing adapter instead of creating a new one.
		if (recycler.getAdapter() != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		} else {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio460714));
		}
		restoreListPosition();
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService
						.getPlaylist());
				// && binds tighter than ||, so auto-play happens when the service is stopped, or
				// paused on a different playlist. Example: paused on this playlist gives false ||
				// (true && false), so nothing plays.
				if (audioService.isStopped() || audioService.isPaused()
						&& !isPlayingPlaylist) {
					playTrack(autoPlayTrack);
				}
				// Reset whether or not playback started, so the launch request is served at most
				// once.
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else {
				if (autoPlayFirst) {
					boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService
							.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused()
							&& !isPlayingPlaylist) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; the list position lives in a separate file from
	 * getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; the fallbacks are reached only if getPrefs returns null, since
	 * savedRepeatMode otherwise defaults to OFF.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as currentRepeatMode: saved choice, then this list's mode, then the service's,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

    /**
     * Each tick flips the current-time view between visible and invisible to signal paused
     * playback; ticks before the view has been looked up change nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The clock is forced visible after stopping, so a stop that lands mid-blink does not leave it
	 * hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both indicators are drawn from the effective modes, which come from preferences first.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	/**
	 * Hands playlist to the service, first copying the service's current track index into it when
	 * the service holds another copy of the same playlist; when the service holds an unrelated
	 * playlist the method returns without changing the service.
	 */
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.prepare();
				// The check uses currentPlaylist rather than the argument; both callers pass
				// currentPlaylist.
				if (!playingList.matches(currentPlaylist)) {
					if (playingList.isSamePlaylist(playlist)) {
						int playingIndex = playingList.getCurrentIndex();
						// The service's own index is trusted only when it points at the item the
						// service reports as current; otherwise the item is looked up in the new
						// list by indexOf, then by uri. Example: a reorder moved the track from 3
						// to 5, so indexOf returns 5.
						if (playingIndex == -1
								|| !AudioItem.areSame(playingList.getItem(playingIndex), audioService.getCurrentItem())) {
							playingIndex = -1;
							AudioItem nowPlayingItem = audioService.getCurrentItem();
							if (nowPlayingItem != null) {
								playingIndex = playlist.indexOf(nowPlayingItem);
								if (playingIndex == -1) {
									playingIndex = playlist
											.indexOfUri(nowPlayingItem.uri);
								}
							}
						}
						// A track not found leaves -1, which isValidIndex rejects, so the playlist
						// keeps its own index.
						if (playlist.isValidIndex(playingIndex)) {
							playlist.setCurrentIndex(playingIndex);
						}
					} else {
						return;
					}
				}
				// The service's state is copied onto the list so saveListState can store it as
				// playerState.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Defaults to OFF when nothing was saved; a stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing was saved; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs
					.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible index that saveListState stored, or to 0 when none was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores list position plus the playlist's player state and current index in the activity's
	 * own preferences, written synchronously by commit; called from onPause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// An empty or not yet laid out list reports NO_POSITION, stored as 0 so
			// restoreListPosition always gets a usable index.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState",
								currentPlaylist.playerState.name());
						editor.putInt("currentTrack",
								currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Position polling loop at one-second steps: updatePlayback posts it and it reposts itself
     * while the service plays; after a pause or stop it ends until updatePlayback runs again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            String time = "0:00";
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

	/**
	 * True when the service has this screen's playlist loaded, as judged by isSamePlaylist,
	 * whether or not audio is playing.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null)
				&& (currentPlaylist != null)
				&& (currentPlaylist
						.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Selects position in currentPlaylist, loads the list into the service and sends the service's
	 * play action with TRACK_INDEX; the adapter only confirms the position holds an item.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
				startService(intent);
				// The title view is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// startService starts playback; a bind is added only when the activity is not
				// connected yet, and otherwise the controls are refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlayback();
				}
			}
		}
	}

	/**
	 * Completes a bind begun in onStart or playTrack: the binder's serviceRef yields the
	 * AudioService, whose playlist is reconciled with currentPlaylist before any pending auto-play
	 * is served.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
		public void onServiceConnected(ComponentName classname,
				IBinder serviceBinder) {
			// The null checks after this line allow for serviceRef yielding no service.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef
					.get();
			serviceBound = true;
			updatePlayback();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}

			if (currentPlaylist != null && (audioService != null)) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced by this screen's list; when the
				// service holds a copy of this playlist, the screen adopts the service's object
				// instead so both share one index and state.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (currentPlaylist.isSamePlaylist(playingPlaylist)) {
					currentPlaylist = playingPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playingPlaylist);
					}
				}

				// Same rule as setupList: a requested track plays only when the service is stopped
				// or paused on another playlist, while autoPlayFirst plays track 0 without that
				// check.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst){
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			refreshIndicators();
		}

		// Android calls this only when the connection is lost unexpectedly, not after
		// unbindService.
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

    /**
     * On connection the cache service is switched to the shared audio_cache.dat file and the
     * screen's own Audio460714_cache.dat is passed to mergeAndDelete, then a new CacheSyncTask
     * reconciles the entries; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname,
                                       IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460714_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460714.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

	/**
	 * Publishes currentPlaylist to the manager and asks it to write Audio460714_playlist.json; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.action.SAVE",
				null, this, Audio460714_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460714_playlist.json");
		Audio460714_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Before Android M no runtime grant is needed to write system settings, so the result is true;
	 * from M on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager is treated as telephony present; otherwise PHONE_TYPE_NONE means
	 * the device has no phone radio and cannot use ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (manager == null) {
			return true;
		}
		return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Handles the controls bar: play, pause and stop become service intents; prev and next go
	 * through the service only when it has this playlist and otherwise just move the list's own
	 * index; the indicators cycle shuffle and repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					Intent intent;
					// Play always reloads currentPlaylist into the service, so pressing play
					// switches the service over from any other playlist to this one.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Without a playlist the track index sent is 0.
					int trackIndex = currentPlaylist != null ? currentPlaylist
							.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
                            0);
					startService(intent);

					getEventName();
					getString(R.string.Audio460714_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					// With this playlist not loaded in the service, prev and next only move the
					// highlighted index; nothing starts playing.
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL turns it on and any other mode turns it off, each
				// with its own toast.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Items carry the list position as item id and the action as group id: 1 to 3 sound type, 4
	 * share, 6 track info, 11 download then play, 12 queue download, 13 cancel download, 14 and 15
	 * play, 16 pause, 17 stop, 18 seek to start and reset cached size, 19 delete cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		// An item id of -1 holds no position, so such items go to the superclass.
		if (position != -1) {
			switch (menuItem.getGroupId()) {
			case 1:
				// Setting a sound needs the write-settings grant first; without it the settings
				// screen opens and onActivityResult resumes the request.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestSaveSound(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestSaveSound(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestSaveSound(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (showShareOption) {
					String description = null;
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							description = describeItem(audioItem);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										AppTheme.getAppName(this, themeId));
							}
							shareIntent = new Intent(
                                    Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									description);
						} else {
							Toast.makeText(
									this,
                                    R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
                                R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist
							.getItem(position);
					if (audioItem != null) {
						// The item is stored and progress dialog 3 opened; onPrepareDialog for
						// dialog 3 starts the matching info task.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist
							.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							// Request codes from IdGenerator keep this play PendingIntent from
							// matching an earlier one for another track, since PendingIntent
							// matching ignores extras.
							int requestCode = IdGenerator
									.next();
							Playlist playlist = currentPlaylist;
							String title = audioItem.title;
							// The play intent carries index, player type, playlist id, manager
							// prefix, title and a PendingIntent that reloads
							// Audio460714_playlist.json, and is wrapped as the autoplay intent for
							// the cache download.
							Intent intent = new Intent(
									"com.mivorio.dev717264.app887919.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
									position);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE",
									0);
							if (playlist != null) {
								intent.putExtra(
										"com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
										playlist.id);
							}
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
									Audio460714_PlaylistManager
											.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE",title);
							}

							Intent playlistLoadIntent = Audio460714_PlaylistManager
									.createLoadIntent(this,
											"Audio460714_playlist.json");
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent
									.getService(this, requestCode, intent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true and the
								// autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent cacheIntent = new Intent(
											"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.mivorio.dev717264.app887919.extra.FROM_URI",
											audioItem.uri);
									cacheIntent
											.putExtra(
													"com.mivorio.dev717264.app887919.extra.AUTOPLAY",
													true);
									cacheIntent
											.putExtra(
													"com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
									startService(cacheIntent);
								}
								getEventName();
								getString(R.string.Audio460714_activity_title);
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues a download without autoplay; live streams and non-downloadable items are
			// skipped without a message.
			case 12:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist
							.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the request is dropped.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist
							.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio460714_activity_title);
				break;
			case 16:
				// Pause and stop act only when the position is the service's current track in this
				// same playlist.
				if (audioService != null && currentPlaylist != null
						&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
						&& currentPlaylist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && currentPlaylist != null
						&& (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
						&& currentPlaylist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// For the service's current track the service seeks to 0; in both cases a bound
				// cache service has the item's cached size reset to 0, and the list redraws when
				// either step applied.
				if (audioService != null && currentPlaylist != null) {
					boolean nowPlaying = false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position)) {
						nowPlaying = true;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(currentPlaylist
									.getUri(position), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(currentPlaylist
								.getUri(position), 0);
						nowPlaying = true;
					}
					if (nowPlaying) {
						RecyclerView.Adapter adapter = recycler
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist
							.getItem(position);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent
						// carries the uri to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev717264.app887919.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the controls, wires click listeners, restores dialog and title state, then asks the
	 * manager to load the saved playlist when the resources are expandable, or builds the playlist
	 * directly from the string arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460714_activity_title);
		// The stub is replaced by music_controls; NO_ID lets the inflated root keep the id from
		// its own layout file, which applyColors looks up later.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}
		boolean autoPlay = false;
		// A dialog that was showing or an info fetch in progress forces a load with maximum age 0
		// further down; the other saved values restore the info texts, title and flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			autoPlay = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				autoPlay = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
		// replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is already loading or expanding no new request is made; the running
		// one broadcasts its result to the receiver registered in onStart.
		if (!Audio460714_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio460714_track_types, R.array.Audio460714_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age sent is 0 when restoring a dialog or fetch, otherwise 86,400,000
				// ms, that is 24 hours.
				loadPlaylist(showingTrackInfo || autoPlay ? 0 : 86400000L);
			} else {
				// Non-expandable resources become a playlist synchronously here, so no manager
				// round trip happens and the refresh item is not kept.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460714/playlist_152";
				expander = expander.addTracks(this, R.array.Audio460714_track_files,
						R.array.Audio460714_track_titles,
						R.array.Audio460714_track_descriptions,
						R.array.Audio460714_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();
				setupList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460714_track_types,
						R.array.Audio460714_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expand that is still running keeps its spinner after recreation;
			// startRefreshAction defers it until the menu exists.
			if (Audio460714_PlaylistManager.isExpanding(this)) {
				startRefreshAction();
			}

		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colours start from the toolbar theme; applyColors calls applyTheme again with its own
		// colour when invoked.
		applyTheme(-1);
	}

	private int displayRotation = -1;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getString(R.string.Audio460714_activity_title);
		}
	}

	/**
	 * Adds the info, sound and share entries with the row position as item id and the group ids
	 * that onContextItemSelected expects; the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(position)) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
                    // A null item at a valid index still gets the sound and share entries, under a
                    // generic header and without the info entry.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption) {
					if (hasTelephony()) {
						menu.add(
								1,
								position,
								0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationOption) {
					menu.add(
							2,
							position,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
				menu.add(
						3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(
							4,
                            position,
							0,
                            R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Cancels the info fetch and stops the blink timer; unbinding and receiver removal already
	 * happen in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Dialog 2 is the track-info alert built around dialogView; dialog 3 is an indeterminate
	 * progress dialog shown while an info task runs, and cancelling it cancels the task.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			dialogView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
                    null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(dialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						// OK and cancel both reset showingTrackInfo, so a later recreation does
						// not reopen the dialog.
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					});
            dialog = builder.create();
			break;
		case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    // removeDialog discards the managed instance, so the next showDialog(3) builds
                    // a new one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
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

	/**
	 * Shows share as an always-visible icon or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Dialog 2 fills its rows from the track fields; each optional row, artist, album, year,
	 * shoutcast and description, has a heading, a separator and a text that are all shown for a
	 * non-empty value and all hidden otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				View view;
				TextView textView;
				if (dialogView != null) {
					textView = (TextView) dialogView
							.findViewById(R.id.title_text);
					if (textView != null) {
						// The title row is always shown; an empty title displays the no-title
						// string instead of a blank line.
						String text = trackTitle;
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}

					View separator = null;
					view = dialogView
							.findViewById(R.id.artist_heading);
					separator = dialogView.findViewById(R.id.artist_line);
					textView = (TextView) dialogView
							.findViewById(R.id.artist_text);
					if (trackArtist != null
							&& trackArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = dialogView
							.findViewById(R.id.album_heading);
					separator = dialogView.findViewById(R.id.album_line);
					textView = (TextView) dialogView
							.findViewById(R.id.album_text);
					if (trackAlbum != null
							&& trackAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = dialogView
							.findViewById(R.id.year_heading);
					separator = dialogView.findViewById(R.id.year_line);
					textView = (TextView) dialogView
							.findViewById(R.id.year_text);
					if (trackYear != null
							&& trackYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = dialogView
							.findViewById(R.id.shoutcast_heading);
					separator = dialogView
							.findViewById(R.id.shoutcast_line);
					textView = (TextView) dialogView
							.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null
							&& trackShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = dialogView
							.findViewById(R.id.description_heading);
					separator = dialogView
							.findViewById(R.id.description_line);
					textView = (TextView) dialogView
							.findViewById(R.id.description_text);
					if (trackDescription != null
							&& trackDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout has measured the new
							// description text.
							final ScrollView scrollView = (ScrollView) dialogView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch: live streams use StreamInfoTask unless their uri equals
			// lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and other items
			// use RemoteInfoTask; each reports through showTrackInfo.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null){
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(
								new TrackInfoTask.Listener() {

									@Override
									public void onTrackInfo(TrackMetadata result) {
										showTrackInfo(audioItem, result);
									}
								});
						infoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(TrackMetadata result) {
							showTrackInfo(audioItem, result);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String baseFile = audioItem.uri;
							// Asset paths are folder and uri joined by a slash, with the fixed
							// folder used when there is no playlist. Example: no playlist and uri
							// a.mp3 gives Audio460714/playlist_152/a.mp3; an empty folder leaves
							// the uri unchanged.
							String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio460714/playlist_152";
							if (folder != null && !"".equals(folder)) {
								baseFile = folder + "/" + baseFile;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(baseFile) });
						} catch (IOException e) {
							// An asset that cannot be opened still ends in dialog 2, built from
							// the item's own title and description.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										updateTrackInfo(audioItem, null);
										scrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next main-loop pass.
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
	}

	/**
	 * Checks the submenu items that match the current modes; a repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
                MenuItem subMenuItem;
				int id;
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
        menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
                MenuItem subMenuItem;
                int id = R.id.repeat_mode_off;
				switch (currentRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu choices set modes without a toast, since the message is null; repeat choices need a
	 * playlist, while shuffle choices apply without one and leave handled false so the superclass
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		switch (itemId) {
		// The list position is saved first because setupList restores it when the expanded
		// playlist arrives.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			Audio460714.getEventName();
			getString(R.string.Audio460714_activity_title);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// A prepared service shares its now-playing text plus the uri of a remote item; otherwise
		// the list's current item is described, and an empty result falls back to a listening-to
		// text with the app name.
		case R.id.share:
			String description = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else {
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					AudioItem audioItem = currentPlaylist.getCurrentItem();
					description = describeItem(audioItem);
				}
			}

			if (description.length() == 0) {
				description = getString(
						R.string.listening_to,
						AppTheme.getAppName(this, themeId));
			}
			Intent shareIntent = new Intent(
                    Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					description);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				repeatMode =
                        Playlist.RepeatMode.OFF;
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
			break;
		default:
			break;
		}

		if (repeatMode != null) {
			setRepeatMode(repeatMode, null);
		}
		if (shuffleMode != null) {
			setShuffleMode(shuffleMode, null);
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Without a menu item yet only progressWhenReady is set and onCreateOptionsMenu calls back in;
	 * with one, expanding its action view shows the spinner.
	 */
	private void startRefreshAction() {
		progressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}

	}

	/**
	 * The deferred flag is cleared too, so a menu built later does not start an outdated spinner.
	 */
	private void stopRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so it survives stop and recreation.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * When the user returns to the screen the manager's last status picks the work: EXPANDED
	 * expands again from resources, SAVED reloads the file with the 24-hour age limit, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460714_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.action.LOAD",
				null, this, Audio460714_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460714_playlist.json");
		intent.putExtra(
				"com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called back by an info task, so it clears the fetch state and posts the dialog change to the
	 * main thread: progress dialog 3 is removed and info dialog 2 opened scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					updateTrackInfo(audioItem, result);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null uri different from lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Without metadata the dialog shows only the item's title and description; with metadata the
	 * song title follows the item title after a blank line, and the stream statistics fill the
	 * shoutcast row. Example: item Radio and song X give Radio, two line breaks, X.
	 */
	private void updateTrackInfo(AudioItem audioItem, TrackMetadata result) {
		if (result == null || result == TrackMetadata
				.empty()) {
			trackTitle = audioItem.title;
			trackAlbum = "";
			trackArtist = "";
			trackDescription = audioItem.description;
			trackYear = "";
			trackShoutcast = "";
		} else {
			String newLine = System.getProperty ("line.separator");
			String info = result.getSongTitle();
			if (info.length() > 0) {
				info = audioItem.title + newLine + newLine + info;
			} else {
				info = audioItem.title;
			}
			trackTitle = info;
			trackAlbum = "";
			trackArtist = "";
			info = "";
            // A status of 0 reads as offline and any other value as online; each statistic then
            // goes on its own line.
            info += getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            info += newLine;
            info += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            info += newLine;
            info += getString(R.string.metadata_peak_listeners, result.peakListeners);
            info += newLine;
            info += getString(R.string.metadata_max_listeners, result.maxListeners);
			info += newLine;
			info += getString(R.string.metadata_bitrate, result.bitrate);
			trackDescription = audioItem.description;
			trackYear = "";
			trackShoutcast = info;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match the reads in onCreate; the scroll offset is stored only
		// while the info dialog shows, so otherwise onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (dialogView != null) {
				View scrollView = dialogView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once per start and registers the three receivers; each registration is
	 * skipped while its receiver exists, and onStop sets them back to null after unregistering.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The cache binding shares the audio guard, so both services are bound together here and
		// unbound together in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}
		// Refreshes the controls from whatever service reference is held now; the connection
		// callback refreshes them again once binding completes.
		updatePlayback();
	}

	@Override
	public void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is already saving,
		// cancels cache sync, unbinds both services, unregisters the receivers and drops view
		// references.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio460714_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both connections are unbound under the audio flags, matching how onStart binds them
		// together.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cleared so the lazy lookups find the views again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();
	}

	@Override
	public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460714_activity_title);
	}

	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() {
		// Banner display is decided by the shared AdGate.
		return adGate.isAllowed(this, "none");
	}

	/**
	 * Request codes 1 to 3 come from requestSaveSound; a grant resumes setAsSound with the stored
	 * pendingIndex, and every outcome clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
    		super.onRequestPermissionsResult(requestCode, permissions,
    				grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

	/**
	 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}
	}

	/**
	 * Sets the mode on this list and the service's list, shuffling the service's list only when
	 * its order differs from this one so a shared or identically ordered list is not shuffled
	 * twice; then updates the indicator, commits PLAYLIST_MODE and shows any message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode =
                    mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist != null) {
					if (playlist.hasSameOrder(currentPlaylist) != true) {
						playlist.shuffle();
					}
				} else {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Sets the mode on service and list, redraws the indicator and commits REPEAT_MODE, which
	 * currentRepeatMode returns from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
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
			showMessage(message);
		}
	}

	/**
	 * SHUFFLE tints the icon with activeColor; SEQUENTIAL and any other value reset the icon and
	 * tint it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int colorId;
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorId = inactiveColor;
				break;
			case SHUFFLE:
				colorId = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted active and
	 * OFF inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view;
		int colorId;
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
				colorId = activeColor;
				break;
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				colorId = inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				colorId = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the pending request and, on OK, opens the system write-settings screen for this
	 * package with request code 50; any other answer or a cancel clears the request.
	 */
	private void requestWriteSettings(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 50 is handled here; returning without the grant drops the pending request, and
        // with it requestSaveSound continues to the storage check.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSaveSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id = 0;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return(getString(id));
	}

	// type is the request code: 1 ringtone, 2 notification, 3 alarm
	private void requestSaveSound(int type, int index) {
		// Second gate after write-settings: storage write permission. When granted the sound is
		// set at once; otherwise the system prompt, preceded by a rationale dialog when Android
		// asks for one, uses the type as request code and onRequestPermissionsResult resumes.
		this.pendingType = type;
		this.pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio460714.this,
									new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Empty or null messages are ignored; the shared toast shows the newest text.
	 */
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (errorToast == null) {
                errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (errorToast != null) {
				errorToast.setText(message);
				errorToast.show();
			}
		}
	}

	/**
	 * Resolves the cache file name to a path through the cache service and reports whether that
	 * file exists; a null or empty name or an unbound service gives false. CacheSyncTask calls it
	 * on its worker thread.
	 */
	private boolean isCachedFile(String cacheFile) {
		boolean result = false;
		if (audioCacheService != null && cacheFile != null
				&& cacheFile.length() > 0) {
			String cachePath = audioCacheService.getItemPath(cacheFile);
			result = new File(cachePath).exists();
		}
		return result;
	}

	/**
	 * Builds share text: the title with details in parentheses, so title Song with artist A and
	 * album B gives Song (A, B) and year only gives Song (year); remote items append the uri; with
	 * no title the uri alone is used; the result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				description = audioItem.isRemote()
						? (title.length() > 0 ? title + " " : title) + audioItem.uri
						: title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * One listener serves OK and Cancel and tells them apart by the button argument; dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
	}
}
