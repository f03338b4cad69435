/*
 * An Android screen that lists a fixed set of audio tracks taken from resource arrays, with
 * transport controls, a seek bar and a per-track context menu. It drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads. Playlists come back from the
 * Audio460785_PlaylistManager service through local broadcasts, because onCreate either asks it to
 * load or expand the list or builds the list directly. onStart binds both services and registers
 * the receivers, and onStop undoes both, so calls on audioService and cacheService only work
 * between those two callbacks. Playback changes come back through AudioServiceReceiver, while
 * shuffle and repeat modes are stored in shared preferences and copied onto both the local and the
 * service playlist.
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
 * Handles clicks on the transport buttons itself and takes the playlist adapter's row-click and
 * context-menu callbacks, so all of these land in the methods below.
 */
public class Audio460785 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Legacy managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Showing
	 * the loading dialog is what starts the metadata fetch, in onPrepareDialog, and the fetch
	 * result then opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult only acts on this code.
	 */
	private static final int ACTIVITY_REQUEST_CODE_SETTINGS = 50;

	// context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1,
		CONTEXT_MENU_GROUP_NOTIFICATION = 2,
		CONTEXT_MENU_GROUP_ALARM = 3,
		CONTEXT_MENU_GROUP_SHARE = 4,
		CONTEXT_MENU_GROUP_TRACK_DESCRIPTION = 6,
		CONTEXT_MENU_GROUP_TRACK_DOWNLOAD = 11,
		CONTEXT_MENU_GROUP_TRACK_QUEUED_DOWNLOAD = 12,
		CONTEXT_MENU_GROUP_TRACK_STOP_DOWNLOAD = 13,
		CONTEXT_MENU_GROUP_PLAY = 14,
		CONTEXT_MENU_GROUP_PLAY_NEXT = 15,
		CONTEXT_MENU_GROUP_PAUSE = 16,
		CONTEXT_MENU_GROUP_STOP = 17,
		CONTEXT_MENU_GROUP_RESET_POSITION = 18,
		CONTEXT_MENU_GROUP_TRACK_DELETE_DOWNLOAD = 19;

	// permission request codes
	private static final int REQUEST_TYPE_RINGTONE = 1,
		REQUEST_TYPE_NOTIFICATION = 2,
		REQUEST_TYPE_ALARM = 3;

	// sound types passed to the ringtone service
	private static final int RINGTONE_TYPE_RINGTONE = 1,
		RINGTONE_TYPE_NOTIFICATION = 2,
		RINGTONE_TYPE_ALARM = 4;

	/**
	 * Extra keys and cache service actions. TRACK_INDEX and PLAYER_TYPE go on play intents, while
	 * FROM_URI and AUTOPLAY go on the DOWNLOAD and DELETE intents used when the cache service is
	 * not bound.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev717264.app887919.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev717264.app887919.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev717264.app887919.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev717264.app887919.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev717264.app887919.AudioCache.action.DELETE";

	/**
	 * Actions broadcast by the audio service; onStart registers AudioServiceReceiver for all five.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.broadcast.ERROR";

	/**
	 * Result actions of the ringtone service; SetRingtoneReceiver receives them but shows nothing.
	 */
	private static final String RINGTONE_SERVICE_RINGTONE_SET = "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_SERVICE_ERROR = "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR";

	/**
	 * Commands sent to the playlist manager service and the broadcasts it answers with. All five
	 * broadcast actions are in the filter built in onStart.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460785.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	/**
	 * The playlist file name is passed to the manager on load, save and expand. The playlist name
	 * is also the asset folder used when the playlist has no folder of its own.
	 */
	private static final String Audio460785_PLAYLIST_FILENAME = "Audio460785_playlist.json";
	private static final String Audio460785_CACHE_FILENAME = "Audio460785_cache.dat";
	private static final String Audio460785_PLAYLIST_NAME = "Audio460785/playlist_206";

	private static final String ACTIVITY_NAME = "Audio";

	// intent extras
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	// saved instance state keys
	private static final String SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; a rename must be made
	 * in both places.
	 */
	private static final String SAVED_INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_STATE_STATUS_TEXT = "StatusText";
	private static final String SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// shared preferences
	private static final String PREFERENCE_FILE_AUDIO_PREFERENCES = "com.mivorio.dev717264.app887919.AudioActivity";
	/**
	 * Each mode is stored as its enum name, and the load methods parse it back with valueOf.
	 */
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	// preference fields
	private static final String PREFERENCE_FIELD_LIST_POSITION = "listIndex";
	/**
	 * These fields live in the activity's own preferences from getPreferences, not in the audio
	 * preference file, and are written together by saveListPosition.
	 */
	private static final String PREFERENCE_FIELD_PLAYER_STATE = "playerState";
	private static final String PREFERENCE_FIELD_CURRENT_TRACK = "currentTrack";

	private static boolean isFirstRun = true;

	/**
	 * Shared by every instance of this screen because it is static; shouldShowAds asks it.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Set first thing in onCreate, since onStart and onStop register and unregister every receiver
	 * through it.
	 */
	private LocalBroadcastManager broadcastManager;

	// AudioService variables
	private int backgroundColor;
	/**
	 * Last text put in the title view. It survives rotation through the saved state, and comparing
	 * it with the no_track string decides whether a stopped player clears the title.
	 */
	private String statusText;
	/**
	 * Set before bindService and cleared in onStop, so onStart does not bind twice while a
	 * connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Null until onServiceConnected and set back to null in onDestroy; every use checks it first.
	 */
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Autoplay requests. An index of -1 means none; both are consumed either in onServiceConnected
	 * or in refreshTrackList, whichever has both the playlist and the service first.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrackIndex = -1;
	/**
	 * Hold the chosen action and track across the permission and settings round trips.
	 * pendingRingtoneType holds a REQUEST_TYPE value, not a RINGTONE_TYPE value, and -1 in either
	 * means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	// AudioCacheService variables
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	// List variables
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced wholesale when the manager broadcasts a loaded or expanded list, and swapped for
	 * the service's own copy when that copy is of the same playlist.
	 */
	private Playlist playlist; // the playlist being displayed
	private PlaylistLoader cacheInfo;

	// Description variables
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	int colorIndex = -1;
	/**
	 * The running metadata fetch, cancelled by the loading dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched; kept in the saved state so the loading dialog can
	 * restart the fetch after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Compared with a track URI in hasNewBadHtml; a live stream whose URI equals this value gets
	 * empty metadata instead of a new fetch.
	 */
	volatile String lastBadHtml;

	// BroadcastReceivers
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// CacheSyncTask
	private CacheSyncTask cacheSyncTask;

	private MenuItem refreshMenuItem;

	/**
	 * Replaced in applyThemeColors before any icon is tinted; primary marks active mode icons and
	 * secondary inactive ones.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	/**
	 * Set when the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the menu item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * True when the track resources need the manager to expand them; onStop then saves the
	 * playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Feature switches that decide which options and context menu entries are offered.
	 */
	private boolean shareActionEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the next blink tick will apply to the current time view.
	 */
	private boolean blinkVisible = false;
	private int lastRotation = -1;

	// toast variable
	private Toast toast = null;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread where dialogs
	 * and views may be touched.
	 */
	private final Handler handler = new Handler();

	@Override
	protected final String getActivityType() {
		return ACTIVITY_NAME;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows them for the "none" key.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460785_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		// The base class reloads first, then the banner is put into this layout's ad container.
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Tasks
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheServiceConnection before execute; the task reads the playlist and both
		 * services through it from a background thread.
		 */
		Audio460785 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast and unboxing hold. Adapter
			// refresh happens here on the main thread and only when the task was not cancelled and
			// something changed.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// if something changed in the cache, update the list
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Brings each cache record in line with the files on disk and, when the audio service is
		 * bound, with what it is playing. For example, with three tracks where the service streams
		 * track 2 of this playlist and track 0 is still recorded as PLAYING, track 0 becomes
		 * STOPPED, track 2 becomes STREAMING, and true is returned so the list is redrawn.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Read once per run; with caching turned off every downloaded record is treated as
				// missing its file.
				boolean enableCacheItem = CacheSettings.isCacheEnabled();
				boolean autoCacheMyItems = CacheSettings.isAutoDownloadEnabled();
				AudioItem audioItem, audioItem1;
				String uri;
				if (activity.audioService != null) {
					// the service is running
					boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (thisPlaylist) {
						audioItem1 = activity.audioService.getCurrentItem();
					} else {
						// Stands in for the current item when the service plays another playlist;
						// thisPlaylist being false already keeps the per-track updates below from
						// running.
						audioItem1 = AudioItem.empty();
					}

					int size = activity.playlist.size();
					for (int index = 0; index < size; ++index) {
						// Checked on every row so cancel(true) in onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							uri = audioItem.uri;
							boolean trackItem = audioItem.isSameAs(audioItem1);
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record flagged downloaded but whose file is gone, or whose
								// cache is disabled, is unflagged. A record in DOWNLOADED state
								// without the flag is flagged when the file exists, else reset to
								// NONE.
								if (cacheItem.downloaded) {
									boolean exists = enableCacheItem && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = enableCacheItem && activity.isCachedFileAvailable(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, records left QUEUED are queued again,
								// except assets and live streams.
								if (autoCacheMyItems && status == CacheItem.CacheState.QUEUED) {
									// assets and live streams can't be downloaded
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// only reset this if it isn't the track the service is playing
									if (!thisPlaylist || !trackItem) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track of this playlist gets its live state; a
							// track that is neither playing nor paused keeps its record unchanged.
							if (thisPlaylist && trackItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, because there is no
					// current track to compare against.
					int size = activity.playlist.size();
					for (int index = 0; index < size; ++index) {
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							uri = audioItem.uri;
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = enableCacheItem && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = enableCacheItem && activity.isCachedFileAvailable(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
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
	 * Both outcomes of the ringtone service are received and ignored, so setting a sound shows no
	 * message.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SERVICE_RINGTONE_SET.equals(action)) {
				// don't show messages
			} else if (RINGTONE_SERVICE_ERROR.equals(action)) {
				// don't show messages
			}
		}
	}

	/**
	 * Receives the playlist manager's answers to the load, expand and save requests sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or has this one, so the new list may be handed to it.
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// save the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result through a static slot rather than the intent; a
				// null slot leaves the screen unchanged.
				Playlist tempPlaylist = Audio460785_PlaylistManager.getLoadedPlaylist();
				if (tempPlaylist != null) {
					// the new playlist has arrived
					playlist = tempPlaylist;
					// set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// refresh adapter
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// save the playlist in case the app is killed
					savePlaylist();
					if (isPlaying) {
						// tell the service that this playlist is playing
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Refreshes the seek bar and buttons for the new list, then restarts the blink
					// if the service is paused on it.
					refreshPlayerState();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// start expanding the playlist
				expandPlaylist();
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same handover as a load, without saving here because expandPlaylist asks the
				// manager to save after expanding.
				boolean isPlaying = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// save the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist = Audio460785_PlaylistManager.getLoadedPlaylist();
				if (tempPlaylist != null) {
					// the new playlist has arrived
					playlist = tempPlaylist;
					// set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// refresh adapter
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						// tell the service that this playlist is playing
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// remove the progress bar
				hideRefreshProgress();
			} else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// nothing to do
			} else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
				String statusExtra = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
				if (statusExtra != null) {
					// The status extra must hold a PlaylistStatus name, as valueOf throws for any
					// other text; only an expand error changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Has an empty handler and is not registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service in the controls. Every broadcast is dropped while the service
	 * plays some other playlist, so another screen's playback never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateExtra = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must be a PlaybackState name. Playing and Preparing stop the
				// blink and show pause, Paused shows play and starts the blink, and Stopped resets
				// the seek bar and clears the title unless it shows no_track.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateExtra);
				switch (playbackState) {
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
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
					default:
						break;
				}

				// Every state change redraws the rows so the playing icon moves to the right
				// track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// The position goes straight to the seek bar, whose maximum refreshPlayerState
					// set from getDuration, so both use the same unit.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and the title is not no_track, so a stopped player does not show a stale
				// title.
				if ((value == null) || (value.length() == 0)) {
					value = getString(R.string.no_track);
				} else {
					// keep the title empty while the service is stopped
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						value = "";
					}
				}
				setTrackTitle(value);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// do nothing
			} else if (BROADCAST_ERROR.equals(action)) {
				// Errors replace the track title; a missing message leaves it as it was.
				String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Runs when bindService from onStart or playTrack completes. It makes the service and this
	 * screen share one playlist and then carries out any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object; it is cast to AudioService
			// before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// allow commands to the service
			serviceBound = true;
			refreshPlayerState();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// A service with no playlist or an empty one gets this screen's list without autoplay.
			// A service already holding this playlist keeps its copy, and the screen and adapter
			// switch to that copy so track selection stays in one object.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service has no playlist, so set it to this one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					boolean thisList = playlist.isSamePlaylist(servicePlaylist);
					if (thisList) {
						// use the service's copy of this playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// refresh adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// The requested track plays only when the service is stopped, or paused on a
				// different playlist, so an active session is not interrupted. The request is
				// dropped either way.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// don't allow commands to the service
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is bound, it is switched to the shared cache file and this activity's
	 * own cache file is merged into it, and only then is a sync task started so it reads the
	 * resulting records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// allow commands to the service
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete(Audio460785_CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460785.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// don't allow commands to the service
			cacheServiceBound = false;
			// Clears the loader reference along with the bound flag when the cache service goes
			// away.
			cacheInfo = null;
		}
	};

	// makes the current time blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it: starting from false the first tick
			// hides the time, the second shows it, and so on until stopBlinking.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. A position of -1 shows "0:00", and the
	 * runnable stops rescheduling itself as soon as isPlaying is false; refreshPlayerState posts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						time = "0:00";
					}
					setCurrentTimeText(time);
					if (audioService.isPlaying()) {
						// Posted on the seek bar, so it runs on the main thread with the view.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the options menu from the current flags: share is kept as an always-shown action or
	 * removed, and refresh is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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
			// Starts the spinner that was requested before this menu existed.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class, which gets the inflater as well as the menu.
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int modeId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF: modeId = R.id.repeat_mode_off; break;
				case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
				default: modeId = R.id.repeat_mode_off; break;
				}
				item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// Stores the scroll position before rebuilding the list; the answer comes back as an
		// EXPANDED or ERROR broadcast.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio460785_activity_title);
			consumed = true;
			break;
		// The shuffle entries leave consumed false, so the base class is also asked to handle
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The repeat entries only act, and only count as handled, when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.share:
			// Share text comes from the service when it has a prepared track, adding the item's
			// URI for remote items, or else from the local playlist's current item. If both give
			// nothing, the app name is shared instead.
			String textToSend = "";
			if ((audioService != null) && (audioService.isPrepared())) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
					if (!nowPlaying.equals(getString(R.string.no_track))) {
						textToSend = getString(R.string.listening_to, nowPlaying);
					}
				}
				AudioItem item2 = audioService.getCurrentItem();
				if ((item2 != null) && (item2.isRemote())) {
					if (textToSend.length() > 0) {
						textToSend += " ";
					}
					textToSend += item2.uri;
				}
			} else if (playlist != null) {
				int position = playlist.getCurrentIndex();
				if (position != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					textToSend = buildTrackDescription(item2);
				}
			}
			if (textToSend.length() == 0) {
				textToSend = getString(R.string.listening_to, AppTheme.getAppName(this, colorIndex));
			}
			// send the text message
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, textToSend);
			startActivity(intent);
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stop goes to the service as a started command rather than a direct call.
				startService(new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()));
			}
			consumed = true;
			break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_TYPE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_TYPE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_TYPE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// reset the sound type
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUEST_CODE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// reset the sound type
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_DESCRIPTION, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneMenuEnabled && hasCellularRadio()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu; every handled group returns true,
	 * and unknown groups and an id of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id holds the track index
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
		// Stores the track and shows the loading dialog; the fetch itself starts in
		// onPrepareDialog.
		case CONTEXT_MENU_GROUP_TRACK_DESCRIPTION: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_LOADING);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_RINGTONE: {
			// Sound entries first need the write-settings permission, then the storage permission,
			// and only then does setAsSound run.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(REQUEST_TYPE_RINGTONE, itemIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, itemIndex);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_NOTIFICATION: {
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(REQUEST_TYPE_NOTIFICATION, itemIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, itemIndex);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_ALARM: {
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(REQUEST_TYPE_ALARM, itemIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_TYPE_ALARM, itemIndex);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_SHARE: {
			if (shareMenuEnabled) {
				String textToSend;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						textToSend = buildTrackDescription(audioItem);
						if (textToSend.length() == 0) {
							textToSend = getString(R.string.listening_to, AppTheme.getAppName(this, colorIndex));
						}
						// send the text message
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, textToSend);
					} else {
						// no selected item
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					// no playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_TRACK_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				// can't download assets or live streams
				if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
					// Fresh request codes keep each PendingIntent distinct, since PendingIntents
					// that differ only in their extras would match and replace one another.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					// the intent that plays the track once it has been downloaded
					Intent playIntent = new Intent(
						"com.mivorio.dev717264.app887919.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
						Audio460785_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
					}
					// The play intent also carries a PendingIntent that reloads this playlist
					// file, so playing after the download can rebuild the list if needed.
					Intent loadIntent = Audio460785_PlaylistManager.createLoadIntent(this, Audio460785_PLAYLIST_FILENAME);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntentToExecute = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntentToExecute != null) {
						// if the service is connected, call download
						if (cacheService != null) {
							// have the service play when done
							cacheService.download(audioItem.uri, false, true, pendingIntentToExecute);
						} else {
							intent = new Intent(
								ACTION_CACHE_DOWNLOAD,
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntentToExecute);
							startService(intent);
						}
						getEventName();
						getString(R.string.Audio460785_activity_title);
					} else {
						// pending intent failed
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_TRACK_QUEUED_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				// can't download assets or live streams
				if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
					if (cacheService == null) {
						intent = new Intent(
							ACTION_CACHE_DOWNLOAD,
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);
						startService(intent);
					} else {
						cacheService.queueDownload(audioItem.uri);
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_TRACK_STOP_DOWNLOAD: {
			// Stopping a download needs the bound service; there is no intent fallback for this
			// case.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_PLAY:
		case CONTEXT_MENU_GROUP_PLAY_NEXT: {
			playTrack(itemIndex);
			getEventName();
			getString(R.string.Audio460785_activity_title);
			break;
		}
		case CONTEXT_MENU_GROUP_PAUSE: {
			// only pause if this playlist is playing and the selected track is the current one
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			break;
		}
		case CONTEXT_MENU_GROUP_STOP: {
			// only stop if this playlist is playing and the selected track is the current one
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			break;
		}
		case CONTEXT_MENU_GROUP_RESET_POSITION: {
			if (audioService != null && playlist != null) {
				boolean didSomething = false;
				// For the current track the service seeks to 0 and the cached size is set to 0;
				// for any other track only the cached size is reset, which needs the cache
				// service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemIndex), 0);
					}
					didSomething = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(itemIndex), 0);
					didSomething = true;
				}
				if (didSomething) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUP_TRACK_DELETE_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					if (cacheService == null) {
						intent = new Intent(
							ACTION_CACHE_DELETE,
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCache(audioItem.uri);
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
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this playlist to the service and starts at the list's current
				// index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio460785_activity_title);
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
			// Previous and next go to the service when it plays this list; otherwise only the
			// local selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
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
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap advances repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is written every time the screen loses focus, so it is on disk
		// before any stop or kill.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only while a non-config instance is being retained; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected final void applyColors(int primary, int secondary) {

		// A primary color of -1 leaves the control bar background unchanged; the secondary value
		// goes to applyThemeColors, where -1 means take the color from the toolbar theme.
		if (primary != -1) {
			backgroundColor = primary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(secondary);
	}

	@Override
	public void onStart() {
		super.onStart();
		// remember the player being used
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together and unbound together in onStop, guarded by the same two
		// flags.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop nulls the fields, so
		// each start cycle registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(RINGTONE_SERVICE_RINGTONE_SET);
			intentFilter.addAction(RINGTONE_SERVICE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlayerState();
	}

	@Override
	public void onStop() {
		super.onStop();

		// save the playlist if there's a refresh button
		if (playlistIsExpandable
			&& (!Audio460785_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// Cancelled because the task reads activity fields and services that are released
			// below.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// don't allow commands to the service
		if (serviceBound || serviceBinding) {
			// Unbinding does not call onServiceDisconnected, so the flags are reset here by hand.
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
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
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the view references makes the setters look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// An expandable playlist is checked again on return: an EXPANDED status expands again, and
		// a SAVED status reloads the file if it is under a day old (24*60*60*1000 = 86,400,000
		// ms).
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460785_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // call it stale after a day
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the pending item dropped so no track info dialog opens for a
		// destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The track info fields are always saved; the dialog's scroll offset is captured only
		// while the dialog is showing and its view exists.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(SAVED_INSTANCE_STATE_TRACK_INFO_ITEM, pendingTrackInfoItem);
		}
		savedInstanceState.putString(SAVED_INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		savedInstanceState.putString(SAVED_INSTANCE_STATE_STATUS_TEXT, statusText);
	}

	// Callbacks from recyclerview
	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio460785_activity_title);
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. The controls are live only
	 * when the service plays this playlist; otherwise everything resets to "0:00" and no_track,
	 * and the rows are redrawn to drop the playing icon.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is shown only when no title is set yet or it shows
					// no_track, so an error message in the title is kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time = null;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					time = null;
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						time = TimeFormatter.format(totalTime);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						// Restarts the once-a-second updater that stops itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
						// Only user drags seek; progress set by the code also fires this listener
						// and must not send a seek back.
						if ((!fromUser) || (audioService == null)) {
							return;
						}
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar v) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar v) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// don't allow seeking
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// update the adapter to remove the icon
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar() {
		// The seek bar may have been released in onStop, so it is looked up again before
		// resetting.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Finds the view lazily and does nothing when the layout lacks it; setTotalTimeText below
	 * works the same way.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the track locally and, when both the adapter row and the service exist, hands the
	 * playlist to the service and sends a play command for that index. The item is read from the
	 * adapter, so an index the adapter cannot resolve plays nothing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null)) {
			// tell the service that this playlist is playing
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0; // reset the start point of this track
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			trackTitleView = null; // reset the title to get a new pointer from refreshPlayerState
			// When not bound yet, the same intent is used to bind, and onServiceConnected then
			// refreshes the controls; when bound, they are refreshed now.
			if (!serviceBound) {
				// connect to the service to see the playing track
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerState();
			}
		}
	}

	private void setTrackTitle(String title) {
		// save the value locally so it can be reloaded if the activity is rotated
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause only shows while the service is playing
		// this playlist.
		boolean showPause = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			// The timer is stopped only when the time view exists, and that view is then left
			// visible.
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showRefreshProgress() {
		// If the menu item is not there yet, the request is remembered for onCreateOptionsMenu.
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * One Toast is reused, so a quick run of mode changes updates a single message instead of
	 * queuing several.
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

	/**
	 * Checks in order for mounted storage, a playlist, a valid track, a track that is not a live
	 * stream and, for ringtones, a phone radio, showing a message at the first failure. Only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					// can't set sound on live streams
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						boolean cellularNetwork = hasCellularRadio();
						if ((!cellularNetwork) && (type == RINGTONE_TYPE_RINGTONE)) {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request, then either asks for the storage permission or, if it is already
	 * granted, sets the sound at once. When asking, the type doubles as the request code, so
	 * onRequestPermissionsResult can finish the job.
	 */
	private void ensureStoragePermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// A rationale dialog comes first when the system says one should be shown;
				// declining or cancelling it clears the pending request.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio460785.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The REQUEST_TYPE code is mapped to the RINGTONE_TYPE that setAsSound and
			// getSoundTypeName expect.
			switch (type) {
				case REQUEST_TYPE_RINGTONE: {
					setAsSound(index, RINGTONE_TYPE_RINGTONE);
					break;
				}
				case REQUEST_TYPE_NOTIFICATION: {
					setAsSound(index, RINGTONE_TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_TYPE_ALARM: {
					setAsSound(index, RINGTONE_TYPE_ALARM);
					break;
				}
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and offers the system write-settings screen for this app's package; the
	 * answer returns in onActivityResult under ACTIVITY_REQUEST_CODE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
	  );
	}

	// Alert dialog methods
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument; back or an
		// outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

    // ================================ Small helpers ===============================

	private String getSoundTypeName(int noticationType) {
		// Only the three RINGTONE_TYPE values are accepted: 4 maps to alarm_sound, while a
		// REQUEST_TYPE code such as 3 throws IllegalArgumentException.
		int type;
		switch (noticationType) {
		case RINGTONE_TYPE_RINGTONE:
			type = R.string.ringtone;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			type = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_ALARM:
			type = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + noticationType);
		}
		return getString(type);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings permission, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio, which keeps the ringtone entry and
		// action available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isCachedFileAvailable(String path) {
		// False when the cache service is unbound or the name is empty; otherwise the service
		// resolves the name to a path that is checked on disk.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getItemPath(path)).exists();
	}

	private void applyThemeColors(int primaryIconColor) {

		// -1 asks for the toolbar theme's text color; if the theme attribute is missing, the
		// previous primary color stays.
		if (primaryIconColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			this.primaryIconColor = primaryIconColor;
		}
		// The secondary color starts as the primary one and is replaced by the theme's secondary
		// color when the toolbar theme resolves.
		secondaryIconColor = this.primaryIconColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.primaryIconColor);
		}

		ImageView buttonImageView;
		buttonImageView = (ImageView)findViewById(R.id.play);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView)findViewById(R.id.pause);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryIconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryIconColor);
		}
		buttonImageView = (ImageView)findViewById(R.id.prev);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView)findViewById(R.id.next);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonImageView != null) {
			buttonImageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryIconColor);
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
			PREFERENCE_FILE_AUDIO_PREFERENCES,
			Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored value wins. The fallbacks only matter when no preferences object is returned,
		// because loadSavedShuffleMode otherwise defaults to SEQUENTIAL; getRepeatMode below works
		// the same way with OFF.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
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

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			// SEQUENTIAL sets the plain drawable with the secondary color; SHUFFLE keeps the
			// current drawable and takes the primary color.
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryIconColor;
				break;
			case SHUFFLE:
				color = primaryIconColor;
				break;
			default:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// Turning shuffle on reorders the local list right away.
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

			// The service's list is reshuffled only when hasSameOrder reports an order different
			// from the local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean generateNewList = true;
				if (playlist != null) {
					generateNewList = !servicePlaylist.hasSameOrder(playlist);
				}
				if (generateNewList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// save the new mode
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the mode is stored before the toast shows.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service takes the mode through its setter while the local list gets the field; the
		// icon and the stored preference follow.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			// ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both tinted
			// with the primary color; OFF uses the plain drawable with the secondary color.
			switch (mode) {
			case ONE_TRACK:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryIconColor;
				break;
			case OFF:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryIconColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				indicator.setColorFilter(color);
				color = primaryIconColor;
				break;
			default:
				indicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// The stored name must be a ShuffleMode constant, since valueOf throws for any other
			// text; a missing key yields SEQUENTIAL.
			String value = prefs.getString(
				PREFERENCE_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// A missing key yields OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			String value = prefs.getString(
				PREFERENCE_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * Asks the manager to load the saved file with the given age limit; the reply is a LOADED or
	 * NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliSeconds) {
		// call the playlist manager to load the playlist
		Intent intent = new Intent(
				PLAYLIST_MANAGER_ACTION_LOAD,
				null,
				this,
				Audio460785_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, Audio460785_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds);
		startService(intent);
	}

	private void savePlaylist() {
		// call the playlist manager to save the playlist
		Intent intent = new Intent(
				PLAYLIST_MANAGER_ACTION_SAVE,
				null,
				this,
				Audio460785_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, Audio460785_PLAYLIST_FILENAME);
		// The intent carries only the file name, so the list to save is put in the manager's
		// static slot before the service starts.
		Audio460785_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// hands the newly loaded playlist to the service, keeping the selection of the playing track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already has a list of the same playlist but not a matching one, the
		// track it is playing is located in the new list and selected there. For example, if the
		// old list's index is 2 but the service is playing an item found at index 5 of the new
		// list, index 5 is selected.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// Runs before the old and new lists are compared.
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// The service keeps a list that belongs to another playlist untouched.
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					// if the currently playing item is not the current item then try to find that one
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Searched by item first, then by URI; an item found by neither leaves
							// the new list's selection as it was.
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						// make the selection in the new playlist
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's state, and only then is it handed over with the
				// start position reset to 0.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The central guard for the controls: false whenever the service is unbound, there is no
	 * playlist, or the service holds a different playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Formats "title (artist, album, year)" with only the parts that are present, then adds the
	 * URI for remote items. For example, title "Song", artist "A" and year "1999" without an album
	 * give "Song (A, 1999)". Without a title only the URI is used, and the result always passes
	 * through the listening_to string.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String value = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title == null) || (title.length() == 0)) {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					value = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
					}
					if (hasArtist && hasAlbum) {
						title += ", ";
					}
					if (hasAlbum) {
						title += album;
					}
					if ((hasArtist || hasAlbum) && hasYear) {
						title += ", ";
					}
					if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				value = title;
			}
		}
		return getString(R.string.listening_to, value);
	}

	private boolean hasNewBadHtml(String url) {
		// A null URI counts as not new; otherwise any URI other than the stored one counts as new.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Called by the info task listeners. It clears the task state at once and posts the dialog
	 * work to the main-thread handler, where the loading dialog is removed and the info fields are
	 * filled before the info dialog opens.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					// build the metadata text
					String value;
					// For stations, a non-empty song title is put two lines below the item title,
					// and the station figures become one line each. When there is no metadata the
					// info section is left empty.
					if ((info != null) && (info != TrackMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// station playing a song
							trackInfoTitle = item.title + lineSeparator
								+ lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						value = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						value = "";
					}
					trackInfoShoutcast = value;
					// These fields are emptied, so onPrepareDialog hides their rows; the
					// description comes from the item, and the scroll restarts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to build the list from the four track resource arrays and save it
	 * afterwards. An empty list with the current modes is put in the manager's slot first, and the
	 * spinner runs until the EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		// start the playlist manager to expand and save the playlist
		Intent intent = new Intent(
				PLAYLIST_MANAGER_ACTION_EXPAND,
				null,
				getApplicationContext(),
				Audio460785_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = Audio460785_PLAYLIST_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// assign an empty playlist to the playlist manager
		Audio460785_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio460785_track_files);
		intent.putExtra(
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio460785_track_titles);
		intent.putExtra(
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio460785_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio460785_track_types);
		intent.putExtra(
			PLAYLIST_MANAGER_EXTRA_FILENAME,
			Audio460785_PLAYLIST_FILENAME);
		intent.putExtra(
			"com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise gives it the new list, then restores the
	 * scroll position. Pending autoplay is run only when both a playlist and the service exist.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity is passed for the context and both listener parameters, so row clicks
			// and context menus come back to this class.
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
                R.layout.audio_list_row_audio460785
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				// play the requested track if the service is stopped or paused on another playlist
				boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Parsed as stopped || (paused && !thisList): a stopped service, or one paused on
				// a different playlist, starts the requested track, while playback of this list is
				// left alone.
				if ((audioService.isStopped())
					|| (audioService.isPaused()) && (!thisList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlay) {
				boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped())
					|| (audioService.isPaused()) && (!thisList)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the autoplay flags are left unchanged.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private void restoreListPosition() {
		SharedPreferences bonusPrefs = getPreferences(MODE_PRIVATE);
		if (bonusPrefs != null) {
			// Falls back to the top row when no position was stored.
			int value = bonusPrefs.getInt(PREFERENCE_FIELD_LIST_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(value);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored. NO_POSITION, when no row is fully visible, is
			// stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFERENCE_FIELD_LIST_POSITION, position);
					if (playlist != null) {
						// The list's player state and current index are stored next to the scroll
						// position in the same commit.
						editor.putString(PREFERENCE_FIELD_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFERENCE_FIELD_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// ================================== Setup code =================================

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each of the artist, album, year, station and description sections
		// is shown only when its text is non-empty; otherwise its heading, separator and text are
		// all hidden. For the loading dialog, the fetch that matches the track type is started
		// here.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				boolean showFields;
				TextView textView;
				View headingView;
				View separatorView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the track_has_no_title string instead.
					textView.setText(
						(trackInfoTitle != null) && (trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				showFields =
					(trackInfoArtist != null)
					&& (trackInfoArtist.length() > 0);
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				separatorView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (showFields) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				showFields =
					(trackInfoAlbum != null)
					&& (trackInfoAlbum.length() > 0);
				headingView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (showFields) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				showFields =
					(trackInfoYear != null)
					&& (trackInfoYear.length() > 0);
				headingView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (showFields) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				showFields =
					(trackInfoShoutcast != null)
					&& (trackInfoShoutcast.length() > 0);
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (showFields) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				showFields =
					(trackInfoDescription != null)
					&& (trackInfoDescription.length() > 0);
				headingView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (showFields) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text has been laid out;
						// done now, the offset could exceed the content height and be clamped.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_LOADING) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream is fetched with a station task unless its URI equals
					// lastBadHtml, in which case the dialog opens at once with empty metadata.
					if (hasNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						TrackInfoTask.Listener stationInfoListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(stationInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					} else {
						// URL not available
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(audioItem, metadata);
						}
					};
					// Assets are opened from the playlist folder, or from the playlist name when
					// there is no playlist; for folder "music" and uri "a.mp3" the asset name is
					// "music/a.mp3". An empty or null folder uses the uri alone.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;
						try {
							String name = audioItem.uri;
							String path = playlist != null ? playlist.folder : Audio460785_PLAYLIST_NAME;
							if ((path != null) && (!"".equals(path))) {
								name = path + "/" + name;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_LOADING);
									}
								});
							}
						}
					} else {
						// Any other track is fetched from its URI by the remote task.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no track to fetch, such as after recreation without a saved item, the
				// loading dialog is closed again.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO_LOADING: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the loading dialog cancels the fetch so showTrackInfo does not open the
			// info dialog afterwards.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
			});
			break;
		}
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Both ways of closing the info dialog clear the flag, so it is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else because onStart registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460785_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id given in their own
			// layout.
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if (view == null) {
				controlsStub.setVisibility(View.GONE);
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

		ImageButton button = null;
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

		// The list view is looked up without a null check, so the layout must provide
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorIndex == -1) {
			colorIndex = AppTheme.getThemeId(this);
		}

		boolean showingTrackInfo2 = false;
		if (savedInstanceState != null) {
			// Restores the dialog and refresh state. A saved pending item also counts as showing
			// info, so the playlist is loaded below with an age limit of 0 instead of a day.
			showingTrackInfo2 = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = showingTrackInfo2;
			lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_STATE_TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null) {
				showingTrackInfo2 = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Autoplay extras are read only on a fresh launch, so a rotation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		pendingAutoPlay = false;

		// When the manager is idle, an expandable list is loaded from its saved file while a plain
		// list is built at once from the resources. When the manager is busy, its broadcast will
		// deliver the list, and only the flags and spinner are set here.
		if (!Audio460785_PlaylistManager.isBusyLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Audio460785_track_types,
				R.array.Audio460785_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The one-day limit is 24*60*60*1000 = 86,400,000 ms; 0 is passed while track info
				// is showing or pending.
				loadPlaylist(
						(!showingTrackInfo) && (!showingTrackInfo2) ?
						24 * 60 * 60 * 1000L : 0L); // call it stale after a day
			} else {
				// build the playlist directly from the track resources
				Playlist.PlaylistExpander tmpExpander = new Playlist.PlaylistExpander(this);
				tmpExpander.name = Audio460785_PLAYLIST_NAME;
				tmpExpander = tmpExpander.addTracks(this,
					R.array.Audio460785_track_files,
					R.array.Audio460785_track_titles,
					R.array.Audio460785_track_descriptions,
					R.array.Audio460785_track_types);
				tmpExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tmpExpander.shuffleMode = getShuffleMode();
				tmpExpander.repeatMode = getRepeatMode();
				tmpExpander.ownerClassName = getClass().getName();
				playlist = tmpExpander.build();
				// refresh the track list adapter
				refreshTrackList();
			}
		} else {
			// The flags are recomputed only on a fresh launch; after recreation the saved values
			// from the bundle are kept.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio460785_track_types,
					R.array.Audio460785_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio460785_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes the icon and text colors from the toolbar theme on first display.
		applyThemeColors(-1);
	}
}
