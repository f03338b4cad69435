/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and keeps it in step with AudioService and AudioCacheService. onCreate either builds
 * the playlist from four resource arrays or asks Audio460584_PlaylistManager to load or expand it,
 * and the result comes back as a local broadcast. onStart binds both services and registers three
 * local receivers, and onStop saves, cancels the cache sync, unbinds and unregisters them. Service
 * broadcasts drive updateControls, the play/pause buttons and the blink timer. Context menu
 * entries start track-info fetches, cache downloads, sharing, and a ringtone flow that goes from
 * write-settings to storage permission to SetRingtoneService.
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

/**
 * The adapter calls back into onCreateItemContextMenu and onItemClick through the two
 * PlaylistAdapter listener interfaces, and every transport button registered in onCreate routes
 * its clicks to onClick.
 */
public class Audio460584 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
	
	// Button and seekbar control state
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Set only by applyColors, and only when the colour passed in is not -1.
	 */
	private int controlsBackgroundColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Replaced by the service's own instance on connect when both describe the same playlist, and
	 * by the manager's instance on PLAYLIST_LOADED or PLAYLIST_EXPANDED. It is null until one of
	 * the build or load paths finishes.
	 */
	private Playlist playlist;
	/**
	 * The last text passed to setTrackTitle. It is saved as "StatusText", and several checks
	 * compare it with the no_track string before deciding whether to overwrite it.
	 */
	private String trackTitle;

	/** Audio service */
	private AudioService audioService;
	/** True if service bind has been requested */
	private boolean serviceBindRequested = false;
	/**
	 * Set on connection and cleared on disconnection and in onStop. audioService itself keeps its
	 * last value until onDestroy.
	 */
	private boolean serviceBound = false;
	/** Service connection */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs after bindService in onStart or playTrack. It refreshes the controls, reconciles
		// the service's playlist with ours, and then runs any autoplay request that was waiting
		// for the service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and the service is read from its serviceRef. The
			// null checks that follow cover the case where that yields null.
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update user interface
			updateControls();
			
			// Restarts the elapsed-time blinking after a reconnect while the service is paused on
			// this playlist, the same as the Paused case in AudioServiceReceiver.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
				blinkTimer.start();

			// Make sure the service has the correct playlist
			if (playlist != null && audioService != null) {
				// The service may still hold a playlist from an earlier session, because the
				// service outlives this activity's binding.
				Playlist p = audioService.getPlaylist();
				
				// A service with no list, or an empty one, is given ours with autoplay off and
				// start position 0, so it is loaded but not started.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// For the same playlist, the activity adopts the service's instance so both
					// work on one object with one current index and player state, and the adapter
					// is pointed at it. A different playlist in the service is left untouched.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				// autoPlayTrack comes from the launch intent. It plays only when the service is
				// stopped, or paused on another playlist. For example, AutoPlayTrack=3 with a
				// stopped service plays index 3, but if the service is paused on this same
				// playlist nothing is started.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					// Both requests are consumed here whether or not a track was started, so they
					// fire at most once. refreshPlaylistView consumes them the same way.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// currentShuffleMode and currentRepeatMode read the stored preferences first, so the
			// icons show the saved modes rather than the service's.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes here. onStop still unbinds because serviceBindRequested stays
			// true.
			serviceBound = false;
		}
	};

	/** Audio cache service */
    private AudioCacheService audioCacheService;
	/**
	 * Set on connection and cleared on disconnection. onStop does not reset it.
	 */
	private boolean cacheBound;
	
	/** Audio cache service connection */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	// Runs each time the cache service binds, which happens once per onStart.
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder service) {
    		audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
    		cacheBound = true;
    		
    		// Make sure the service has the correct cache file
    		audioCacheService.switchCache("audio_cache.dat");
    		// The cache is switched to "audio_cache.dat" and "Audio460584_cache.dat" is merged
    		// into it and deleted before the sync task starts, so the sync reads the cache after
    		// both calls.
    		audioCacheService.mergeAndDelete("Audio460584_cache.dat");
    		// An AsyncTask instance can execute only once, so each connection creates a new task.
    		// The field is kept so onStop can cancel it.
    		cacheSyncTask = new CacheSyncTask();
    		cacheSyncTask.activity = Audio460584.this;
    		cacheSyncTask.execute();
    	}

    	@Override
    	public final void onServiceDisconnected(ComponentName arg0) {
    		cacheBound = false;
    		// metadataTask is only ever cleared here.
    		metadataTask = null;
    	}
    };

	private PlaylistLoader metadataTask;
	
	/** Cancellable asynchronous task to synchronize the playlist with the cache. */
	private CacheSyncTask cacheSyncTask;
	/** Asynchronous task to synchronize the playlist with the cache. */
	final class CacheSyncTask extends AsyncTask {
		/** The activity that started cache synchronization */
		Audio460584 activity;
		
		/**
		 * onPostExecute is not called for a cancelled task, so a task cancelled in onStop never
		 * refreshes the list.
		 */
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			// Only a completed, uncancelled run that changed some cache state triggers a full
			// adapter refresh.
			if (!isCancelled() && changed) {
				// The playlist states have changed. We need to refresh the view.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs on a background thread and reads the activity's playlist and service fields
		 * directly. It checks cache entries for the playlist's tracks against files on disk and
		 * returns whether any status was changed. With the audio service bound, it also aligns
		 * play states with the service's current track.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			
			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is disabled, no file can be found below, so every downloaded or
				// pinned entry is cleared.
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean preloadNext = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// Play states are corrected only for the playlist the service is actually
					// playing.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist this is AudioItem.empty(), a placeholder that isSameAs
					// compares each track against.
					AudioItem currentItem;
					if (playingThisPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					
					final int numTracks = activity.playlist.size();
					// isCancelled is checked on every pass, so a cancel from onStop stops the loop
					// between tracks.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String audioPath = track.uri;
							// isSameAs matches the track against the service's current item and
							// picks the entry whose play state is set at the end of the loop.
							boolean currentTrack = track.isSameAs(currentItem);
							// Tracks with no cache entry are not given one here. Only the
							// current-track state fix further down can touch them.
							if (activity.audioCacheService.hasCacheItem(audioPath)) {
								CacheItem item = activity.audioCacheService.getCacheItem(audioPath);
								// A downloaded item keeps its flag only when caching is enabled,
								// the item has a non-empty file name, and that file exists under
								// getItemPath.
								if (item.downloaded) {
									// The current item is being pinned
									boolean found = false;
									if (autoCache && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										// See whether we have saved the audio file
										File cacheFile = new File(activity.audioCacheService.getItemPath(item.fileName));
										if (cacheFile.exists())
											found = true;
									}
									// When the file is missing, the downloaded flag is dropped and
									// the view is marked for refresh.
									if (!found) {
										// We cannot find the local file. Get rid of it.
										activity.audioCacheService.setItemDownloaded(audioPath, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// The cache service thinks this item is downloaded
									boolean found = false;
									// Same file check as above, for an item whose state is
									// DOWNLOADED but which is not flagged as downloaded.
									if (autoCache && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										// See whether we have saved the audio file
										File cacheFile = new File(activity.audioCacheService.getItemPath(item.fileName));
										if (cacheFile.exists())
											found = true;
									}
									// A found file turns the item into a downloaded one, and a
									// missing file sets its state back to NONE. Either way the
									// list needs a refresh.
									if (found) {
										// The item is downloaded and we have a local file.
										activity.audioCacheService.setItemDownloaded(audioPath, true);
									} else {
										// The local file doesn't exist.
										activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state comes from the item fetched at the top of this
								// iteration.
								CacheItem.CacheState state = item.state;
								// Queued items are sent for download ahead of time when
								// auto-download is on, except live streams and items that are not
								// downloadable.
								if (preloadNext && state == CacheItem.CacheState.QUEUED) {
									// Preload the next track before it is needed.
									if (track.isDownloadable() && !track.type.isLiveStream())
										activity.audioCacheService.queueDownload(track.uri);
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// The cache service says this item is being played.
									if (!playingThisPlaylist || !currentTrack) {
										// The current track is not a member of this playlist.
										// Change the cache state to STOPPED.
										activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STOPPED);
										// An entry marked PLAYING or STREAMING that is not the
										// service's current track of this playlist is set to
										// STOPPED.
										changed = true;
									}
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the entry as it is. This also runs for tracks that have no cache
							// entry.
							if (playingThisPlaylist && currentTrack) {
								// Fix the state of the current track
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state;
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemStatus(audioPath, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-existence checks run and no
					// play states are changed.
					final int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String audioPath = track.uri;
							
							if (activity.audioCacheService.hasCacheItem(audioPath)) {
								CacheItem item = activity.audioCacheService.getCacheItem(audioPath);
								if (item.downloaded) {
									// The cache service thinks this track is being pinned
									boolean found = false;
									if (autoCache && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										// See whether we have saved the audio file
										File cacheFile = new File(activity.audioCacheService.getItemPath(item.fileName));
										if (cacheFile.exists())
											found = true;
									}
									if (!found) {
										// We cannot find the local file; get rid of it.
										activity.audioCacheService.setItemDownloaded(audioPath, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// The cache service thinks this track is downloaded
									boolean found = false;
									if (autoCache && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										// See whether we have saved the audio file
										File cacheFile = new File(activity.audioCacheService.getItemPath(item.fileName));
										if (cacheFile.exists())
											found = true;
									}
									if (found) {
										activity.audioCacheService.setItemDownloaded(audioPath, true);
									} else {
										// The item is not actually saved in a cache file. It is not downloaded. 
										activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}
	}
	
	/** The inflated track info view */
	private View trackInfoView;
	/**
	 * Scroll offset of the description in the info dialog. It is read from the view in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in the info dialog. showTrackInfo fills them and onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/** The item whose metadata we are currently fetching, or null if not fetching metadata */
	AudioItem pendingItem;
	/** The asynchronous task used to fetch metadata. This is null if no task is running. */
	TrackInfoTask infoTask;
	/** The last invalid html page metadata was returned for */
	volatile String lastBadHtml;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The manager gets the playlist through the static setCurrentPlaylist, and the intent carries
	 * only the file name. The static is therefore set before the service is started.
	 */
	private void savePlaylist() {
		// Save the current playlist
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.action.SAVE", null, this, Audio460584_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460584_playlist.json");
		Audio460584_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected final void applyColors(int backgroundColor, int color) {
		// A background colour of -1 leaves the controls' background as it is. The foreground
		// colour is passed on to applyThemeColors, where -1 means take it from the theme.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(color);
	}
	
	/**
	 * Chooses the manager-based load, save and expand paths over the locally built playlist in
	 * onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 be played once a playlist and the service are both present. onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Index from the AutoPlayTrack launch extra. -1 means no request.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True means a spinner was asked for before the refresh menu item existed. onCreateOptionsMenu
	 * then starts it once refreshItem is set.
	 */
	private boolean refreshSpinning = true;
	/**
	 * The refresh action item, or null when the menu has not been created or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/** Keep track of whether we are showing the dialog. */
	boolean showingTrackInfo;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * These values are used as context-menu group ids, while each entry's item id carries the
	 * track position. onContextItemSelected splits them apart again.
	 */
	private static final int MENU_AUDIO_RINGTONE = 1;
	private static final int MENU_AUDIO_NOTIFICATION_SOUND = 2;
	private static final int MENU_AUDIO_ALARM_SOUND = 3;
	private static final int MENU_AUDIO_SHARE = 4;
	private static final int MENU_AUDIO_TRACK_INFO = 6;
	private static final int MENU_AUDIO_AUTOPLAY_TRACK = 11;
	private static final int MENU_AUDIO_CACHE_TRACK = 12;
	private static final int MENU_AUDIO_STOP_CACHE_TRACK = 13;
	private static final int MENU_AUDIO_SELECT_TRACK = 14;
	private static final int MENU_AUDIO_PLAY_TRACK = 15;
	private static final int MENU_AUDIO_PAUSE_TRACK = 16;
	private static final int MENU_AUDIO_STOP_TRACK = 17;
	private static final int MENU_AUDIO_RESTART_TRACK = 18;
	private static final int MENU_AUDIO_DELETE_CACHED_TRACK = 19;
	
	/**
	 * Used as permission request codes and stored in pendingPermissionType. Each one selects the
	 * RingtoneManager type that setAsRingtone is called with.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST = 1;
	private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST = 2;
	private static final int WRITE_EXTERNAL_STORAGE_ALARM_REQUEST = 3;
	
	/**
	 * -1 means the theme index has not been looked up yet. onCreate fills it from AppTheme.
	 */
	int themeIndex = -1;
	
	/**
	 * Together with pendingTrackIndex, this remembers a ringtone, notification or alarm request
	 * across the settings screen and the permission dialog. -1 means nothing is pending, and each
	 * path that ends a request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint values. applyThemeColors may replace them from the toolbar theme or from a
	 * colour it is given.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;

	/**
	 * Each flag gates both the context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When false, the share action is removed from the options menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Saved keys must match the names read back in onCreate, for example "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save the metadata fetch state
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// The key spelling is read back the same way in onCreate, so both places must change
		// together.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is taken from the dialog only while it is shown. Otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the current scroll position in the track description (if shown)
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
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
		// refreshSpinning is stored under this key and restored into refreshSpinning in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the list position on every pause so refreshPlaylistView can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Marks that the activity is being retained across a configuration change. The flag is cleared
	 * on the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sets up the controls and the list, restores saved state, reads the autoplay extra only on a
	 * fresh start, and then takes one of three paths to get a playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same local broadcast manager registers and unregisters all three receivers in
		// onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460584_activity_title);

		// Set up the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout. NO_ID keeps the inflated root's own
		// id instead of overriding it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// Each button lookup is null-checked, so a layout without one of the controls still works.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the playlist display
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView's size does not change with the adapter's content.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps a theme index that was already resolved.
		if (themeIndex == -1)
			themeIndex = AppTheme.getThemeId(this);
		
		// True if the track info dialog was shown or being fetched
		boolean restoringTrackInfo;

		// restoringTrackInfo is true when the info dialog was showing or a metadata fetch was
		// pending before recreation.
		if (savedInstanceState != null) {
			// Restore previous state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A pending item means a fetch was running. onPrepareDialog for
			// DIALOG_GETTING_TRACK_INFO starts it again from this item.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			trackTitle = savedInstanceState.getString("StatusText");
			// Puts the saved title back on the view, since the view was just created.
			if (trackTitle != null)
				setTrackTitle(trackTitle);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		// The extra is read only on a fresh start, so recreating after rotation does not autoplay
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Any pending play of track 0 from an earlier instance is dropped here.
		autoPlayPending = false;

		// The manager is idle, so this activity starts the work. When it is busy, its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio460584_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist manager is idle.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460584_track_types, R.array.Audio460584_track_files);

			// Expandable lists are loaded from the saved file. The others are built in place from
			// the four resource arrays.
			if (playlistExpandable) {
				// This is an expandable playlist. Load the saved playlist.
				needRefreshAction = true;
				// The maximum age is 86400000 ms, that is 24 hours, unless a track-info dialog is
				// being restored, in which case it is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist from the track resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The same name is used in expandPlaylist and as the asset folder fallback in
				// onPrepareDialog, so all three must stay the same.
				expander.name = "Audio460584/playlist_28";

				expander = expander.addTracks(this, R.array.Audio460584_track_files, R.array.Audio460584_track_titles, R.array.Audio460584_track_descriptions, R.array.Audio460584_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from the stored preferences when they exist, so the locally built
				// list starts in the user's chosen modes.
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// Attaches the adapter and runs any pending autoplay, which needs the service to
				// be bound already.
				refreshPlaylistView();
			}
		} else {
			// On a fresh start, expandability is worked out again. On recreation, the restored
			// value is kept.
			if (savedInstanceState == null) {
				// A playlist manager is working on our behalf.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460584_track_types, R.array.Audio460584_track_files);
			}
			// startRefreshSpinner only records the request when the menu does not exist yet.
			if (Audio460584_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // So that the volume keys control the music stream

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take the control colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Named preferences for the shuffle and repeat modes, separate from the activity-private
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * savedRepeatMode returns null only when preferences cannot be read. Otherwise it returns the
	 * stored mode or OFF, so with nothing stored the result is OFF even when the playlist says
	 * ALL_TRACKS.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode result = savedRepeatMode();
		// Reached only when no preferences object is available. The fallback order is playlist,
		// then service, then OFF.
		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode result = savedShuffleMode();
		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Reads the REPEAT_MODE value that setRepeatMode stores.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException for any string that is not a constant name.
		// setRepeatMode stores name(), so its own values always parse.
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return result;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return result;
	}

	/**
	 * Reads the listIndex that saveScrollPosition stores. With nothing stored it scrolls to 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row, so a partly visible top row is not taken as the saved
			// position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example an empty list, and it is
			// stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			// Activity-private preferences, separate from the named file that getPrefs uses.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Player state and current index are stored along with the scroll position
					// when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only expandable playlists react here. The manager's last status decides whether to expand
	 * again, reload the saved file, or do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			
			// Find out what is going on with the playlist
			PlaylistStatus status = Audio460584_PlaylistManager.readStatus(this);
		
			// If our playlist manager finished expanding the playlist, reload it now.
			if (status == PlaylistStatus.EXPANDED) {
				// After an EXPANDED status, a new expansion is started and the load below is
				// skipped.
				expandPlaylist();
				return;
			}
			// A saved playlist is reloaded with the same 24-hour maximum age that onCreate uses.
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Binds both services and registers the three receivers, each guarded so a repeated onStart
	 * without an onStop does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Get current player type preference setting
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Start and bind the audio service
		if (!serviceBound && !this.serviceBindRequested) {
			// Set before binding so a second onStart before the connection arrives does not bind
			// again.
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			// The start intent asks for player type 0. onClick and the autoplay intent pass the
			// same value.
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache service shares the audio service's guard flags, and onStop unbinds both
			// together.
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the receiver that will listen for playback broadcasts
		if (audioReceiver == null) {
			// The playback actions that AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			// Receivers are recreated on each onStart because onStop unregisters them and sets
			// them to null.
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Start the ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		// Listen for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls right away. Without a bound service they show a disabled seek
		// bar, 0:00 and no_track.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds the services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager is busy, since it is then writing or rebuilding the same file.
		if (playlistExpandable && !Audio460584_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the current playlist
			savePlaylist();
		}
		
		// Cancelling with interruption ends the sync loop between tracks, and onPostExecute then
		// does not run.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service
		if (serviceBound || serviceBindRequested) {
			// A bind still waiting for its connection is undone too. Both flags are reset so the next
			// onStart binds again.
			unbindService(serviceConnection);
			// Both connections were bound under the same flags in onStart, so both are unbound
			// here.
			unbindService(cacheConnection);
			// Clearing both flags lets the next onStart bind again.
			serviceBound = false;
			// This is cleared here only.
			serviceBindRequested = false;
		}

		// Setting each receiver to null lets onStart register a fresh one.
		if (audioReceiver != null) {
			// Stop listening for broadcasts from the audio service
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

		// Dropping these cached views makes updateControls and setTrackTitle look them up again
		// after the restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Stops a running metadata task and clears the references it would otherwise use.
	 */
	@Override
	public void onDestroy() {
		// Interrupts the running fetch so its listener does not post showTrackInfo after the
		// activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true /*mayInterruptIfRunning*/);
			infoTask = null;
		}

		// Cleared so a later save or prepare call does not start a fetch again.
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}
	
	/**
	 * A single Toast is reused, so quick messages replace each other instead of queueing. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Returns "audio_event", the lower-cased type name followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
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
		return this.getString(R.string.Audio460584_activity_title);
	}

	/**
	 * Ads appear only when the shared gate allows them for this activity.
	 */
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
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each entry's group id is a MENU_ constant and its item id is the row position, which
	 * onContextItemSelected decodes. The header falls back to a generic title when the row has no
	 * item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions get an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_AUDIO_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs a phone radio as well as the allowed flag.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(MENU_AUDIO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(MENU_AUDIO_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(MENU_AUDIO_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(MENU_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
	 * background fetch. The fetch therefore begins each time that dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    
	    // Each optional section is hidden with its heading and divider when its text is null or
	    // empty. showTrackInfo sets artist, album and year to empty strings, so after it those
	    // three sections are hidden.
	    if (id == DIALOG_TRACK_INFO) {
	    	// Update existing dialog
	    	if (showingTrackInfo && trackInfoView != null) {
	    		// Title Heading (always present)
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// A missing or empty title is replaced by the track_has_no_title string instead of
				// hiding the heading.
				if (titleView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						titleView.setText(getString(R.string.track_has_no_title));
					else
						titleView.setText(trackInfoTitle);
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				// The artist block; the album, year, Shoutcast and description blocks below follow
				// the same show-or-hide pattern.
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the view has been laid out
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted to run after layout. Scrolling before the text is
						// measured has no height to move through.
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
	    } else if (id == DIALOG_GETTING_TRACK_INFO) {
	    	// Reads the item that the context menu or the restored state placed in pendingItem.
	    	final AudioItem item = pendingItem;
	    	if (item != null) {
	    		// Live streams use StreamInfoTask unless their uri equals lastBadHtml, in which
	    		// case empty metadata is shown at once with no fetch.
	    		if (item.type.isLiveStream()) {
	    			if (isNewHtml(item.uri)) {
	    				pendingItem = item;
	    				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
	    					@Override
	    					public void onTrackInfo(TrackMetadata metadata) {
	    						showTrackInfo(item, metadata);
	    					}
	    				};
	    				// Keeping the task in infoTask lets the progress dialog's cancel listener
	    				// and onDestroy cancel it.
	    				StreamInfoTask task = new StreamInfoTask(listener);
	    				infoTask = task;
	    				task.execute(new String[]{item.uri});
	    				return;
	    			}
	    			showTrackInfo(item, TrackMetadata.empty());
	    			return;
	    		}
	    		// Assets and remote files share one listener that passes the result to
	    		// showTrackInfo.
	    		pendingItem = item;
	    		TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
	    			@Override
	    			public void onTrackInfo(TrackMetadata metadata) {
	    				showTrackInfo(item, metadata);
	    			}
	    		};
	    		// Asset items get an AssetInfoTask that reads from a file descriptor opened here.
	    		// Everything else goes to RemoteInfoTask with the uri.
	    		if (item.isAsset()) {
	    			AssetInfoTask task = new AssetInfoTask(listener);
	    			infoTask = task;
	    			try {
	    				String fileName = item.uri;
	    				// The folder comes from the playlist, or from the built-in playlist name
	    				// when there is no playlist.
	    				String folder = playlist != null ? playlist.folder : "Audio460584/playlist_28";
	    				// For example, folder "Audio460584/playlist_28" and uri "a.mp3" give
	    				// "Audio460584/playlist_28/a.mp3"; a null or empty folder gives "a.mp3".
	    				String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
	    				task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	    				return;
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				infoTask = null;
	    				pendingItem = null;
	    				// Posting runs showTrackInfo after onPrepareDialog has returned, instead
	    				// of removing the dialog while it is still being prepared.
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
	    		RemoteInfoTask task = new RemoteInfoTask(listener);
	    		infoTask = task;
	    		task.execute(new String[]{item.uri});
	    		return;
	    	}
	    	// With no item to fetch, for example after a cancel, the progress dialog is removed in
	    	// a posted call.
	    	if (handler != null) {
	    		handler.post(new Runnable() {
	    			@Override
	    			public final void run() {
	    				removeDialog(DIALOG_GETTING_TRACK_INFO);
	    			}
	    		});
	    	}
	    }
	}
	
	/**
	 * Each dialog is created once per id until removeDialog. Removing the progress dialog
	 * therefore gives a fresh one, with a fresh cancel listener, next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
				// child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog by OK or cancel clears the flag so it is
								// not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate, because the fetch reports no progress.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and clears pendingItem, so onSaveInstanceState
						// no longer saves a fetch to resume.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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
	 * Inflates the options menu, keeps or removes the share and refresh items, and starts a
	 * spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With share hidden, the item is removed entirely rather than left in the overflow.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// refreshItem is set here so startRefreshSpinner and stopRefreshSpinner have an item to
		// expand or collapse.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Completes a startRefreshSpinner call made while refreshItem was still null.
			if (refreshSpinning)
				startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Handles the toolbar actions; anything not handled here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio460584_activity_title);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
					handled = false;
				break;

			case R.id.share: {
				// The share text is built from the service's now-playing text while it is
				// prepared, adding the uri of a remote item. Otherwise it comes from the
				// playlist's current item, and finally from the app name.
				String nowPlayingString = "";
				// For example, now-playing text "Song A" for a remote item gives the listening_to
				// text for "Song A", then a space and the item's uri.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						nowPlayingString = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingString.length() > 0)
							nowPlayingString = nowPlayingString + " ";
						nowPlayingString = nowPlayingString + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
				// The app name is used when no track text could be built.
				if (nowPlayingString.length() == 0)
					nowPlayingString = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		// super is called only when no case handled the item.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Ticks the submenu entries that match the current modes before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL ticks the shuffle-on entry.
				MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// OFF, or any mode not listed in the switch, ticks the repeat-off entry.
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues a ringtone request after the user returns from the system write-settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				// The request moves on to the storage permission step only when write access is
				// now granted and a request is still pending.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
						requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				} else {
					// Without write access, the pending request is dropped.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the pending type, which selects the ringtone, notification or alarm call
	 * for pendingTrackIndex. Denial or an empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, granted or not, so a later result cannot reuse an old index.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		
		return result;
	}

	/**
	 * A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks that external storage is mounted, which setAsRingtone needs before it copies a track.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * The group id selects the action and the item id is the track index, as set up in
	 * onCreateItemContextMenu. An item id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = true;

		// Get the index of the selected item
		Intent intent;
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			// Groups not listed below fall to the superclass in the default case.
			int groupId = menuItem.getGroupId();

			switch (groupId) {
				case MENU_AUDIO_SELECT_TRACK:
				case MENU_AUDIO_PLAY_TRACK:
					playTrack(itemIndex);
					getEventName();
					getString(R.string.Audio460584_activity_title);
					break;
	
				case MENU_AUDIO_TRACK_INFO:
					// Showing the progress dialog makes onPrepareDialog start the fetch for
					// pendingItem.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
	
				case MENU_AUDIO_PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						// See if we are already playing the selected item
						boolean playingSelection = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing. Any other row is ignored.
						if (playingSelection) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENU_AUDIO_STOP_TRACK:
					if (audioService != null && playlist != null) {
						// See if we are already playing the selected item
						boolean playingSelection = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
						
						if (playingSelection) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENU_AUDIO_RESTART_TRACK:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// The playing track is rewound to 0 and its cached size reset. Any other
						// track only has its cached size reset, and only when the cache service is
						// bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							// Rewind the track that is playing
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
							changed = true;
						}
						// The rows are refreshed only after a change, so the cache indicators show
						// the reset size.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case MENU_AUDIO_CACHE_TRACK:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// With no bound cache service, the download is requested through an
							// intent to the service, with autoplay off.
							if (audioCacheService == null)	{
								// Cache service is not bound. Start it with an intent.
								intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.queueDownload(item.uri);
							}
						}
					}
					break;
					
				case MENU_AUDIO_STOP_CACHE_TRACK:
					if (playlist != null && audioCacheService != null) {
						// Cancelling needs the bound cache service. Unbound, the entry does
						// nothing.
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
							audioCacheService.cancelDownload(item.uri);
					}
					break;
					
				// Downloads the track and plays it when the download finishes, through a
				// PendingIntent that the cache service fires.
				case MENU_AUDIO_AUTOPLAY_TRACK: {
					PendingIntent pendingPlay = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Create the pending play intent
							final Intent intentPlay;
							
							// Separate request codes from IdGenerator keep this PendingIntent and
							// the nested load PendingIntent from being matched to older ones,
							// since flags 0 would reuse an existing PendingIntent with its old
							// extras.
							int pendingPlayIntentId = IdGenerator.next();
							final Playlist p = playlist;
							final String t = item.title;

							intentPlay = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
							intentPlay.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemIndex);
							intentPlay.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
							if (p != null)
								intentPlay.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", p.id);
							intentPlay.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460584_PlaylistManager.prefix());
							if (t != null && !t.isEmpty())
								intentPlay.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", t);
							Intent playlistLoadIntent = Audio460584_PlaylistManager.createLoadIntent(this, "Audio460584_playlist.json");
							// The nested PendingIntent lets the service reload the saved playlist
							// file before playing, when needed.
							intentPlay.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							
							pendingPlay = PendingIntent.getService(this, pendingPlayIntentId, intentPlay, 0);
							// A null PendingIntent means the play request cannot be scheduled, and
							// the user is told.
							if (pendingPlay != null) {
								// The bound service gets the request directly. Otherwise the same
								// request goes by intent with AUTOPLAY true.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pendingPlay);
								} else {
									intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(intent);
								}
								getEventName();
								getString(R.string.Audio460584_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MENU_AUDIO_DELETE_CACHED_TRACK:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							// With no bound cache service, the delete request goes to the service
							// by intent.
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
								startService(intent);
							} else
								audioCacheService.deleteCache(item.uri);
						}
					}
					break;
				case MENU_AUDIO_RINGTONE: {
					// Writing settings is checked first, then storage permission. Both steps
					// resume through onActivityResult or onRequestPermissionsResult.
					if (ringtoneAllowed) {
						if (canWriteSettings())
							requestStoragePermission(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, itemIndex);
						else
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, itemIndex);
					}
					break;
				}
				case MENU_AUDIO_NOTIFICATION_SOUND: {
					if (notificationAllowed) {
						if (canWriteSettings())
							requestStoragePermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, itemIndex);
						else
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, itemIndex);
					}
					break;
				}
				case MENU_AUDIO_ALARM_SOUND: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, itemIndex);
						} else
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, itemIndex);
					}
					break;
				}
				// Builds share text for the chosen row, falling back to the app name when the text
				// is empty.
				case MENU_AUDIO_SHARE: {
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null) {
								String nowPlayingString = buildNowPlayingText(item);
								// Covers the case where buildNowPlayingText returns an empty
								// string.
								if (nowPlayingString.length() == 0) {
									final String siteName = AppTheme.getAppName(this, themeIndex);
									nowPlayingString = getString(R.string.listening_to, siteName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;
				}
				// Unknown groups go to the superclass, and its result is returned.
				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}
		} else
			result = super.onContextItemSelected(menuItem);
		return result;
	}
	
	/**
	 * Nothing beyond the superclass call; control refreshes happen in onStart and on service
	 * connection instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * May be called from a task's listener off the main thread. The task references are cleared at
	 * once, and the dialog work is posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata infoPacket) {
		// The background task is finished. Clear the reference
		infoTask = null;
		pendingItem = null;
		// Without the handler, the progress dialog is not closed and no info is shown.
		if (handler != null) {
			handler.post(new Runnable() {
			     @Override
			     public final void run() {
					// Close the pending dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String statusString;
					
					// TrackMetadata.empty() is compared by identity. Only real metadata adds the
					// song title and the listener and bitrate lines.
					if (infoPacket != null && infoPacket != TrackMetadata.empty()) {
						// We may have some extra metadata to display.
						String newLine = System.getProperty("line.separator");

						// The live song title goes below the item title, after two line
						// separators.
						if (infoPacket.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + infoPacket.getSongTitle();
						else
							trackInfoTitle = item.title;
						// The status line reads online when status is non-zero, then lists current
						// and unique listeners, peak, maximum and bitrate.
						statusString =
								getString(infoPacket.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, infoPacket.currentListeners, infoPacket.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, infoPacket.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, infoPacket.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, infoPacket.bitrate);
					} else {
						trackInfoTitle = item.title;
						statusString = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoShoutcast = statusString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description comes from the playlist item, not from the fetched metadata.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// Set before showDialog so onPrepareDialog fills the fields.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
			     }
			});
		}
	}

	/**
	 * Builds the title with any artist, album and year in brackets, and appends the uri for remote
	 * items. For example, title "T", artist "A", no album and year "Y" give "T (A, Y)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingString = "";
		if (item != null) {
			String playName = item.title;
			// An item without a title falls back to its uri. An item with neither gives an empty
			// string to the listening_to format.
			if (playName != null && playName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Brackets are added only when at least one of artist, album or year is present.
				if (hasArtist || hasAlbum || hasYear) {
					playName += " (";
					if (hasArtist) {
						playName += artist;
						if (hasAlbum)
							playName += ", " + album;
						if (hasYear)
							playName += ", " + year;
					} else if (hasAlbum) {
						playName += album;
						if (hasYear)
							playName += ", " + year;
					} else if (hasYear)
						playName += year;
					playName += ")";
				}
				// A remote item adds a space and its uri after the name.
				nowPlayingString = item.isRemote() ? (playName.length() > 0  ? playName + " " : playName) + item.uri : playName;
			} else if (item.uri != null && item.uri.length() > 0)
				nowPlayingString = item.uri;
		}
		return getString(R.string.listening_to, nowPlayingString);
	}
	
	/**
	 * Ask the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAge) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.action.LOAD", null, this, Audio460584_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460584_playlist.json");
		// The maximum age in milliseconds that the manager receives for the saved file.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
    
	/**
	 * Routes the transport buttons to the service as start intents, and toggles the shuffle and
	 * repeat modes.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		
		// A null view is ignored.
		if (view == null)
			return;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands our playlist to the service and plays its current index. With no
					// playlist, index 0 is used.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playIndex);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio460584_activity_title);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
				
			// Previous and next are forwarded to the service only when it is playing this
			// playlist. Otherwise only our own selection moves and the list is redrawn.
			case R.id.prev:
				// If we are playing this playlist, forward the event to the service.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Otherwise just move the selection in our own playlist
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.next:
				// If we are playing this playlist, forward the event to the service.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Otherwise just move the selection in our own playlist
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, and shows a toast naming the new state.
				Playlist.ShuffleMode currentMode = currentShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
				
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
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
			default:
				break;
		}
	}
	
	/**
	 * True only when both exist and the service holds the same playlist. This gates the receivers,
	 * the control updates and prev/next.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * background callbacks run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the elapsed time of the SeekBar once a second while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		// Updates the seek bar and elapsed time, then posts itself again one second later while
		// the service is playing. It stops when the service or seek bar is gone or playback stops.
		@Override
		public final void run() {

			// Don't update if we no longer have a valid service connection
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 still goes to setProgress, but the text shows 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				
				// if the player is still playing, update again after 1 sec
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/** Receives playback updates from the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this playlist, so another list's
		 * playback does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new state
				String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name, since valueOf is applied
				// to it directly.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetBlinker();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// The seek bar is looked up again here because onStop sets it to null.
					case Stopped:
						// Clear the seek bar and track time
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						// Reset the play and pause buttons
						updatePlayPauseButtons(false);
						// Clear the blink timer if it was running.
						resetBlinker();
						// We may have been showing an error message as the title.
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
							setTrackTitle("");
						// Stopped also clears any error title shown by the ERROR case, unless the
						// title is no_track.
						break;
						
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;

					// Paused starts the blinking of the elapsed time. Playing, Preparing and
					// Stopped stop it through resetBlinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}
				// Refresh the playlist view.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so their play indicators follow the service.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is present, that is between
				// updateControls and onStop.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					// Update the elapsed time
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While stopped with a real title, the title is
				// blanked instead.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title until the next state change.
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	/**
	 * Registered in onStart and unregistered and set to null in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Receives broadcasts but takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/** Receives broadcasts from the ringtone service */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the ringtone-set and error actions. Neither branch takes any
		 * action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Set and cleared together with the other receivers in onStart and onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's current track and state
	 * if it was playing the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare is called before the playlist comparisons below.
				Playlist.prepare();
				// A service playlist that does not match ours and is not the same playlist as the
				// new one is left in the service, and this method returns without handing it over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Keeps the playing position. For example, if the service plays item X and the
					// new list has X at index 5, index 5 becomes current.
					int newPlayingIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when it points at the item actually
					// playing. Otherwise the item is looked up in the new list.
					if (newPlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPlayingIndex), audioService.getCurrentItem())) {
						AudioItem currentPlayingItem = audioService.getCurrentItem();
						if (currentPlayingItem != null) {
							// Matching by item comes first, then by uri.
							newPlayingIndex = newPlaylist.indexOf(currentPlayingItem);
							if (newPlayingIndex == -1)
								newPlayingIndex = newPlaylist.indexOfUri(currentPlayingItem.uri);
						} else
							newPlayingIndex = -1;
					}
					// An index that is not found, -1, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newPlayingIndex))
						newPlaylist.setCurrentIndex(newPlayingIndex);
				}
				// The new list takes the service's player state, so its rows show the right play
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service has no playlist or holds this one. Its start position is
			// reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/** Receives broadcasts when our playlist has been loaded and expanded */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Adopts the manager's playlist on LOADED or EXPANDED, starts an expansion on NOT_LOADED,
		 * and stops the spinner after an expansion or an expand error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the intent action
			String action = intent.getAction();

			if ("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service with the
				// previous playlist.
				boolean playingSelection = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager passes the playlist through its static, the same way savePlaylist
				// passes it in.
				Playlist p = Audio460584_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The saved modes are applied first so the service receives the list in the
					// user's modes.
					syncServicePlaylist(playlist);

					// Apply the playlist change to our view of it
					refreshPlaylistView();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					
					// Save the current playlist
					savePlaylist();

					// A service with no list, or with the previous version of ours, is switched to
					// the new instance.
					if (playingSelection) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateControls();
					// Resumes blinking if the service is paused on the newly loaded playlist.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
						blinkTimer.start();
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as LOADED but without a save, since the expand intent asks the
				// manager to save after expanding.
				boolean playingSelection = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Audio460584_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Apply the playlist change to our view of it
					refreshPlaylistView();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());

					if (playingSelection) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if ("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the status
				String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				// The STATUS extra must be a PlaylistStatus name. A missing extra is ignored.
				if (stateString != null) {
					// Only ERROR_EXPANDING is acted on, by stopping the spinner. Other error
					// statuses change nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(stateString);
					switch (status) {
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
	 * Registered in onStart and unregistered and set to null in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/** Blinks the elapsed time while playback is paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the elapsed-time view between visible and invisible. resetBlinker stops
		// it and leaves the view visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}			
		}
	});
	/**
	 * The visibility to apply on the next tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Set from the default display in onCreate. -1 means not read.
	 */
	private int displayRotation = -1;
	
	/** Get current state and update the controls. */
	private void updateControls() {
		// Update the elapsed playtime
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up on every call because onStop clears it.
		if (seekBar != null) {
			// Controls are active only when the service is playing this playlist. Otherwise
			// everything is reset to 0:00 and no_track.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				// Update progress bar
				if (audioService.isPrepared()) {
					// Duration and position are read only once the player is prepared.
					seekBar.setMax(audioService.getDuration());
					
					// The now-playing text replaces the title when the view is not cached yet or
					// the title is empty or no_track, so an error text set earlier stays.
					if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					String durationString;
					// A duration of -1 shows as 0:00.
					if (duration != -1)
						durationString = TimeFormatter.format(duration);
					else
						durationString = "0:00";
					setTotalTimeText(durationString);
					
					// Starts the one-second progress updates while playing.
					if (audioService.isPlaying()) {
						final int update = 1000;

						seekBar.postDelayed(progressRunnable, update);
					}
				} else {
					// There is no media loaded in the player
					seekBar.setProgress(0);
				}
				
				// Set up a listener to receive seek events
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Replaced on every call. Only touches from the user seek the service, and
					// only when it is playing this playlist.
					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {}
					@Override
					public final void onStopTrackingTouch(SeekBar arg0) {}

					@Override
					public final void onProgressChanged(SeekBar arg0, int progress, boolean fromTouch) {
						// Programmatic setProgress calls pass fromTouch false and are ignored
						// here.
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
			
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled so the user cannot drag while nothing of this playlist is loaded.
				seekBar.setEnabled(false);
				
				// There is no media loaded in the player
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinker();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows pause while playing and play otherwise. The buttons are looked up lazily if onCreate
	 * did not find them.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Another playlist's playback counts as not playing for these buttons.
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		// Start the playlist manager to expand our playlist
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460584.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460584_PlaylistManager.class);

		// A bare playlist with the name, source, modes and owner class is built and published
		// through the static before the service starts, because the intent carries only resource
		// ids and the file name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audio460584/playlist_28";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio460584_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460584_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460584_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460584_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460584_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460584_playlist.json");
		// The manager saves the expanded list to the same file that loadPlaylist reads.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
		startRefreshSpinner();
	}
	
	/**
	 * Creates the adapter the first time, or swaps in the current playlist, then restores the
	 * scroll position and runs any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// This activity is passed as the adapter's click and context-menu listener.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460584));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Scrolls to the listIndex that onPause saved.
		restoreScrollPosition();

		// Autoplay needs both a playlist and a service. Without them the request stays pending for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean weArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Same rule as in onServiceConnected: play only when the service is stopped or
				// paused on another playlist. The request is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !weArePlaying)
					playTrack(autoPlayTrack);
				
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean weArePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !weArePlaying)
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Start playing a specific track from the playlist.
	 * 
	 * <p>Binds to the audio service if it isn't bound yet, otherwise refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		// The selection moves even when playback cannot start, so the row highlight follows the
		// user's choice.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The track is read from the adapter. With no adapter, nothing is played.
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		// Playback needs the service. Without it, only the selection changes.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			// Play the selected file
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next setTrackTitle looks up the view again.
			trackTitleView = null;
			// If the connection dropped, the play intent is also used to bind, and
			// onServiceConnected refreshes the controls. Otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Stores the text even when the view is missing, so it is saved and can be applied later.
	 */
	private void setTrackTitle(String text) {
		trackTitle = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * 
	 * @param time The time text to write to the view.
	 */
	private void setCurrentTimeText(String time) {
		// Looked up lazily and cached. Unlike the title view, it is not cleared in onStop.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * 
	 * @param time The time text to write to the view.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * Does nothing until the time view has been found. Afterwards, stopping the timer leaves the
	 * time visible.
	 */
	private void resetBlinker() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startRefreshSpinner() {
		// With no menu item yet, this only records the request, and onCreateOptionsMenu starts the
		// spinner later.
		refreshSpinning = refreshItem == null;
		if (!refreshSpinning)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			
		// Also clears a request that was waiting for the menu.
		refreshSpinning = false;
	}

	/**
	 * Maps a RingtoneManager type to its label for the error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringResId = R.string.ringtone;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
				
			default:
				// Reached only with a type other than the three request types.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(stringResId);
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a non-live item, and a phone
	 * radio for the ringtone type. The first check that fails shows its toast.
	 */
	private void setAsRingtone(int index, int type) {
		// See if we have external storage for our ringtone
		if (isStorageMounted()) {
			// Index validity is checked before getItem, so an out-of-range index gives the
			// could-not-get-item toast.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					// Disallow ringtones on a live stream
					if (!item.type.isLiveStream()) {
						// Ringtones need a phone
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							// The service gets the item, the playlist folder and the type. Its
							// outcome arrives on SetRingtoneReceiver.
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtone.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtone);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Null gives false, as does a uri equal to lastBadHtml. Either way onPrepareDialog skips the
	 * stream fetch.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Called by the adapter when a row is tapped.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio460584_activity_title);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
						      .setMessage(text)
						      .setPositiveButton(android.R.string.ok, onClick)
						      .setNegativeButton(android.R.string.cancel, onClick)
						      .setOnCancelListener(onCancelListener)
						      .create()
						      .show();
	}
	
	/**
	 * Stores the pending request, then either asks for storage permission or, when it is already
	 * granted, sets the sound at once and clears the request.
	 */
	private void requestStoragePermission(int requestType, int index) {
		pendingPermissionType = requestType;
		pendingTrackIndex = index;
		
		// Without permission, the flow continues in onRequestPermissionsResult, and
		// pendingTrackIndex must survive until then.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation for the permission request?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to storage
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is the request code, so the result maps
								// back to the sound type.
								ActivityCompat.requestPermissions(Audio460584.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
			// Returns while the request is pending, so the clearing at the end does not run.
			return;
		}
		// Permission has already been granted
		switch (requestType) {
			// Permission is already held, so the chosen sound type is set straight away.
			case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared because the request has just finished.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need first. OK opens the system write-settings screen, and cancel or dismiss
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index) {
		// Save our pending type
		pendingPermissionType = requestType;
		// Saved so onActivityResult can continue with the same type and track.
		pendingTrackIndex = index;

		// Explain to the user why we need WRITE_SETTINGS
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						// The request continues in onActivityResult under WRITE_SETTINGS_REQUEST.
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						// The request is continued in onActivityResult()
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
	}

	/**
	 * Tints the play, pause, prev and next buttons and the texts with the control colour, and the
	 * shuffle and repeat indicators with the indicator colour.
	 */
	private void applyThemeColors(int color) {
		// -1 takes the control colour from the toolbar theme's text colour. A theme id of 0 keeps
		// the current value.
		if (color == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else
			controlColor = color;
		// The indicator colour starts as the control colour and becomes the theme's secondary
		// colour when a toolbar theme exists.
		indicatorColor = controlColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), controlColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(controlColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(controlColor);
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(controlColor);
	}
	
	/**
	 * Updates the service, the playlist and the icon, then stores the mode so currentRepeatMode
	 * reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		// The icon is set before the save, so it changes even when preferences are not available.
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as name(), which savedRepeatMode parses with valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, updates the icon, stores the
	 * mode and shows the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			// Switching to SHUFFLE reorders our list right away. Switching back to SEQUENTIAL does
			// not reorder it here.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p;
		// The service's list is handled separately because it may be a different instance.
		if (audioService != null && (p = audioService.getPlaylist()) != null) {
			p.shuffleMode = shuffleMode;
			// The service's list is shuffled only when hasSameOrder reports a different order from
			// ours, or we have no playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
				p.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as name() under PLAYLIST_MODE for savedShuffleMode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);			
	}
	
	/**
	 * SHUFFLE gets the control colour and SEQUENTIAL the indicator colour, so the active state
	 * stands out. Unknown modes fall through to SEQUENTIAL.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			// The SHUFFLE case only changes the tint and keeps the current drawable.
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Active repeat modes use the control colour, while OFF and unknown modes use the indicator
	 * colour. ONE_TRACK gets the repeat-one icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

		if (button != null) {
			// In ALL_TRACKS the second setColorFilter replaces the first, so the control colour is
			// what shows.
			switch (repeatMode) {
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

}
