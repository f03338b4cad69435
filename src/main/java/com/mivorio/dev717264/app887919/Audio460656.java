/*
 * Shows one playlist of audio tracks in a RecyclerView under a play/pause/seek strip, and drives
 * playback through a bound AudioService and per-track download state through a bound
 * AudioCacheService. onStart binds both services and registers local broadcast receivers; the
 * audio connection callback reconciles the activity's playlist with the one the service holds, and
 * AudioServiceReceiver keeps the controls current from state, position and title broadcasts. A
 * non-expandable playlist is built directly from resource arrays; an expandable one is loaded or
 * expanded by Audio460656_PlaylistManager, which answers through PlaylistManagerReceiver. Shuffle
 * and repeat modes persist in shared preferences. onStop saves, cancels the cache sync, unbinds
 * and unregisters, so each start repeats the cycle.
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

/**
 * Acts as the click listener for the control buttons and, passed three times to the
 * PlaylistAdapter constructor in refreshPlaylistAdapter, as the adapter's item-click and
 * context-menu listener.
 */
public class Audio460656 extends MivorioActivity 
		implements View.OnClickListener,             
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	private static boolean ready = true;

	/**
	 * Consulted by shouldShowAds with the key "none" to decide whether banners appear.
	 */
	private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();

	/**
	 * Background colour of the music_controls strip; applyColors sets it only when it is given a
	 * value other than -1.
	 */
	private int backgroundColor;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	private String currentTrackTitle;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Set when the playlist comes through the PlaylistManager rather than being built inline;
     * onRestart and onStop act only when it is true. Saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set for expandable
     * playlists.
     */
    private boolean needRefreshAction;              
    /**
     * True while a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;  

	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; when it is set,
	 * onSaveInstanceState also stores the dialog's scroll offset.
	 */
	boolean showingTrackInfo;  
    /**
     * The item whose info is being fetched for dialog 3; it is saved as a parcelable so a
     * recreated activity knows a fetch was under way and loads its playlist with a zero max age.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask activeInfoTask;
    /**
     * isNewHtml compares an item's uri against this value to decide whether a live-stream fetch
     * should start; it is carried across recreation in the saved state.
     */
    volatile String lastFetchedHtml; 
    /**
     * Texts shown by onPrepareDialog in the track info dialog; showTrackInfo fills them, and any
     * empty one hides its heading and line.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			       trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private boolean retainingInstance;
	int themeId = -1;

	/**
	 * Carry a context-menu request (1 ringtone, 2 notification, 3 alarm) and its row index across
	 * the write-settings screen and the permission dialogs; -1 means nothing is pending, and every
	 * finishing path resets both to -1.
	 */
	private int pendingRequestCode = -1;             
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Tint for the main controls; applyThemeColors replaces it from the toolbar theme or from a
	 * colour that is passed in.
	 */
	private int         accentColor = -536870913;
    /**
     * Paler tint for the shuffle and repeat indicators in their inactive state; recomputed from
     * accentColor in applyThemeColors.
     */
    private int         secondaryColor = accentColor;
	/**
	 * serviceBound is set only by the connection callback; bindRequested keeps onStart from
	 * binding a second time while that callback is still pending. onStop clears both.
	 */
	private boolean     serviceBound = false;
	private boolean     bindRequested = false;
	/**
	 * Asks for track 0 to start once both a playlist and the service exist; onCreate sets it
	 * false, and the connection callback and refreshPlaylistAdapter clear it after acting on it.
	 */
	private boolean     autoPlayPending;
	/**
	 * Gate the entries added in onCreateItemContextMenu and the matching branches in
	 * onContextItemSelected.
	 */
	private boolean     showRingtoneOption = true;
	private boolean     showNotificationOption = true;
	private boolean     showAlarmOption = true;
	private boolean     showShareOption = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the action bar.
	 */
	private boolean     showShareMenu = true;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean           titleVisible = false;
	/**
	 * Each tick toggles the current-time label, so the time blinks while playback is paused;
	 * resetTitleBlink stops it and forces the label visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer( new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility( titleVisible? View.VISIBLE : View.INVISIBLE );
				titleVisible = ! titleVisible;
			}
		}
	});
	/**
	 * Created with the activity, so posted runnables run on the looper of the thread that built
	 * it; showTrackInfo and the error toasts post through it.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService   cacheService;
	private boolean             cacheServiceBound;
	private PlaylistLoader       cacheObserver;
	private AudioCacheSyncTask  cacheSyncTask;

	/**
	 * Display rotation read in onCreate; -1 until then or when no display is available.
	 */
	private int                 initialRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none, and it is reset once it has been acted on.
	 */
	private int                 autoPlayTrack = -1;

	/**
	 * On connect, takes the service instance, redraws the controls, and makes activity and service
	 * share one playlist object before any pending auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The result of get() is checked for null before each use below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			// The service is paused on this list, so the time label starts blinking as it does on
			// a Paused broadcast.
			if (audioService != null && isPlayingThisList()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if ( blinkHelper != null ) blinkHelper.start();
			}
			// Both a local playlist and the service are needed; otherwise only the mode icons are
			// refreshed.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// the service already holds this list, so continue with its copy
						playlist = servicePlaylist;
						// Every handover of a playlist to or from the service in this class also
						// resets startPosition to 0 and turns auto-play off.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Plays the requested track only if the service is stopped or paused on another
				// list, so ongoing playback of this list is not restarted; the request is consumed
				// either way.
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
			// Redrawn after connecting because both mode lookups can fall back to the service when
			// no preference file is available.
			updateShuffleIcon( currentShuffleMode() );
			updateRepeatIcon( currentRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Switches the service to the shared cache file, merges the activity-specific file
			// into it, then starts the sync task that reconciles cache records with this playlist.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460656_cache.dat");
			cacheSyncTask = new AudioCacheSyncTask();
			cacheSyncTask.activity = Audio460656.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Disconnect only clears the flag and observer; cacheService keeps its last reference.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Reconciles, on a background thread, the cache service's record for every playlist track with
	 * the files on disk and with what the player is doing; onPostExecute redraws the list when
	 * anything changed. onStop cancels it.
	 */
	final class AudioCacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio460656 activity;

		@Override
		protected final Boolean doInBackground( Object... params ) {
			Playlist currentList = activity.playlist;
			boolean changed = false;
			if ( currentList != null && activity.cacheService != null ) {
				// With caching disabled, hasFile below is always false, so every item flagged as
				// downloaded is cleared: requireFile false gives hasFile false, which calls
				// setItemDownloaded(uri, false).
				boolean requireFile = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, currentItem is the empty item, so no
					// track counts as current and every playing or streaming status is demoted
					// below.
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList? activity.audioService.getCurrentItem() : AudioItem.empty(); 
					int trackCount = activity.playlist.size();

					// isCancelled() is checked on each pass so a cancel from onStop stops the walk
					// between items.
					for (int i=0; i<trackCount && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String remoteSource = item.uri;
						boolean inCurrentTrack = item.isSameAs(currentItem);

						// perform maintenance first

						if (activity.cacheService.hasCacheItem( remoteSource )) {
							CacheItem cacheItem = activity.cacheService.getCacheItem( remoteSource );
							// Flagged as downloaded but the file is gone (or caching is off), so
							// the flag is cleared.
							if (cacheItem.downloaded) {
								boolean hasFile = requireFile && activity.cachedFileExists( cacheItem.fileName );
								if (! hasFile) {
									activity.cacheService.setItemDownloaded(remoteSource, false);
									changed = true;
								}
							} else {
								// check if the downloaded file is still there
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = requireFile && activity.cachedFileExists( cacheItem.fileName );
									if (hasFile) {
										activity.cacheService.setItemDownloaded(remoteSource, true);
									} else {
										activity.cacheService.setItemStatus( remoteSource, CacheItem.CacheState.NONE );
									}
									changed = true;
								}
							}
							
							// Read from the cacheItem fetched above, before the status updates
							// made further down.
							CacheItem.CacheState state = cacheItem.state;

							// With auto-download on, queued items are queued again, except live
							// streams and items that are not downloadable.
							if ( autodownload && state == CacheItem.CacheState.QUEUED ) {
								if ( item.isDownloadable() && !item.type.isLiveStream() ) {
									activity.cacheService.queueDownload( item.uri );
								}
							} else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
								// A track still marked as playing or streaming that is not the
								// service's current track of this list is marked STOPPED.
								if ( !sameList || !inCurrentTrack ) {
									// the player is no longer on this track
									activity.cacheService.setItemStatus( remoteSource, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}

						// now see if cacheService reflects our current state or not

						if ( sameList && inCurrentTrack ) {
							if ( activity.audioService.isPlaying() ) {
								// see if streaming or downloaded
								activity.cacheService.setItemStatus( remoteSource, (activity.audioService.isStreaming())?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
								changed = true;
							} else if ( activity.audioService.isPaused() ) {
								activity.cacheService.setItemStatus( remoteSource, CacheItem.CacheState.PAUSED );
								changed = true;
							}
						}
					}

				} else {
					int trackCount = activity.playlist.size();

					for (int i=0; i<trackCount && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item == null ) {
							continue;
						}
						String remoteSource = item.uri;

						if ( activity.cacheService.hasCacheItem( remoteSource ) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem( remoteSource );
							if (cacheItem.downloaded) {
								boolean hasFile = requireFile && activity.cachedFileExists( cacheItem.fileName );
								if (! hasFile) {
									activity.cacheService.setItemDownloaded(remoteSource, false);
									changed = true;
								}
							} else {
								// check if the downloaded file is still there
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = requireFile && activity.cachedFileExists( cacheItem.fileName );
									if (hasFile) {
										activity.cacheService.setItemDownloaded( remoteSource, true );
									} else {
										activity.cacheService.setItemStatus( remoteSource, CacheItem.CacheState.NONE );
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService cacheSvc = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Boolean changed ) {
			// Results of a cancelled run are dropped so a stopped activity's list is not touched.
			if ( ! isCancelled() ) {
				if ( changed ) {
					if ( activity.recyclerView != null ) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Applies audio service broadcasts to the control strip, but only while the service's playlist
	 * is this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isPlayingThisList()) {
				// not for us
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String strValue = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for a missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strValue);
				switch (state) {
					default:
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons( true );
						resetTitleBlink();
						break;
					// A new track is loading: the title comes from the service, and progress and
					// time restart at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons( true );
						resetTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinkHelper != null ) blinkHelper.start();
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons( false );
						resetTitleBlink();
						String noTrack = getString(R.string.no_track);
						// A finished track's title is cleared, but a title already showing the
						// no-track text is kept.
						if (currentTrackTitle != null && ! currentTrackTitle.equals(noTrack)) {
							setTrackTitle("");
						}
						break;
				}

				// Redraws every row after any state change so the rows reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals ( action )) {
				// The position is in the same units as the seek bar's maximum, which
				// updatePlayerControls sets from getDuration().
				if (seekBar != null) {
					int value = intent.getIntExtra( "com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
			} else if ( "com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals ( action )) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; while the service is stopped, any other
				// title is replaced by an empty one.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio460656.this.getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					String noTrack = Audio460656.this.getString(R.string.no_track);
					if (currentTrackTitle != null && ! currentTrackTitle.equals(noTrack) ) {
						nowPlaying = "";
					}
				}
				setTrackTitle( nowPlaying );
			} else if ( "com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals ( action )) {
			} else if ( "com.mivorio.dev717264.app887919.broadcast.ERROR".equals ( action )) {
				// Errors reuse the title line; a broadcast without a message leaves the title as
				// it is.
				String error = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle( error );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Takes the playlist that the PlaylistManager service has loaded or expanded and applies it to
	 * the adapter, the service and the mode icons; a failed load falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, because afterwards the comparison would
				// be made against the new list; a service with no playlist counts as playing this
				// list.
				boolean playingThisList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Captured before the swap so the incoming list takes the current modes rather
				// than the ones stored with it.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager hands the result over through a static field rather than through the
				// intent.
				Playlist l = Audio460656_PlaylistManager.getCurrentPlaylist();
				if (l != null) {
					playlist = l;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon( currentShuffleMode() );
					updateRepeatIcon( currentRepeatMode() );

					// Saved after loading so the file picks up the current modes; the expanded
					// branch skips this because expandPlaylist already asks the manager to save
					// after expanding.
					savePlaylist();

					// syncServicePlaylist may return early without handing the list over, so a
					// service that was on this list is given the new object explicitly.
					if ( playingThisList ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingThisList()
							&& audioService.getState() == AudioService.PlaybackState.Paused ) {
						if ( blinkHelper != null ) blinkHelper.start();
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist l = Audio460656_PlaylistManager.getCurrentPlaylist();
				if (l != null) {
					playlist = l;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon( currentShuffleMode() );
					updateRepeatIcon( currentRepeatMode() );

					if ( playingThisList ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// Stopped whether or not a playlist came back, ending the spinner that
				// expandPlaylist started.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ok
			} else if ("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error needs the spinner stopped.
					PlaylistStatus pls = PlaylistStatus.valueOf( status );
					switch (pls) {
						default:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * The accentColor parameter only sets the control strip background; the accentColor field is
	 * set from toolbarColor in applyThemeColors. -1 in either argument means keep or derive the
	 * default.
	 */
	@Override
	protected final void applyColors(          int accentColor,
		 						 int toolbarColor ) {
		if (accentColor != -1) {
			this.backgroundColor = accentColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if (musicControls != null) musicControls.setBackgroundColor( this.backgroundColor );
		}
		applyThemeColors( toolbarColor);
	}

	/**
	 * -1 means take the toolbar theme's text colour; if the theme attribute resolves to 0, the
	 * accent keeps its previous value. Main controls get the accent and the shuffle and repeat
	 * indicators the secondary colour, which updateShuffleIcon and updateRepeatIcon reuse.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Before the menu exists only the request is remembered: called from onCreate, refreshMenuItem
	 * is null, so refreshInProgress becomes true; onCreateOptionsMenu later finds the item, calls
	 * this again, expands the action view and the flag drops back to false.
	 */
	private void startRefreshAnimation() {
		boolean readyToAnimate = false;
		if (refreshMenuItem == null) {
			readyToAnimate = true;
		} else {
			MenuItemCompat.expandActionView( refreshMenuItem );
		}   
		refreshInProgress = readyToAnimate;
	}

	/**
	 * Safe to call before the menu exists; it also cancels a remembered start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshInProgress = false;
	}

	/**
	 * Rebuilds the seek bar, times, title and play/pause state from the service. The seek bar is
	 * looked up again each call because onStop nulls it; without a service playing this list
	 * everything is reset to the idle look.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlayingThisList() ) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ));
				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Duration and position are only read after the service reports the media
				// prepared; until then the bar stays at zero.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// A title already set from a broadcast is kept; only a missing or no-track
					// title is replaced here.
					if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track)) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int progress = audioService.getCurrentPosition();
					// -1 from the service means the position is unknown, shown as "0:00"; the same
					// holds for the duration below.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime( "0:00" );
					}

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime( "0:00" );
					}

					// Starts the one-second polling loop, which reschedules itself only while the
					// service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags made by the user seek, and only on this list; progress set
						// from code also fires this callback but is ignored.
						if (fromUser && audioService != null) {
							if (isPlayingThisList()) {
								audioService.seekTo( progress );
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}               
				});

				updatePlayPauseButtons( audioService.isPlaying() );
			}
		}
	}

	/**
	 * The list goes to the manager through the static setCurrentPlaylist before the intent starts,
	 * so the service reads it from there rather than from the intent; it is written to the file
	 * named here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.action.SAVE", null, Audio460656.this,
				Audio460656_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460656_playlist.json");
		Audio460656_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Polls the service once a second: updates bar and time, then posts itself again only while
	 * playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int progress = audioService.getCurrentPosition();
			if (progress != -1) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTime( "0:00" );
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Stops blinking and leaves the time label visible; it does nothing until the label has been
	 * looked up once.
	 */
	private void resetTitleBlink() {
		if ( blinkHelper != null && currentTimeView != null ) {
			blinkHelper.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Builds share text: "T (A, R, Y)" from title, album, artist and year, skipping empty parts,
	 * so a title with artist R only gives "T (R)". Remote items get a space and their uri
	 * appended; an item without a title uses its uri. The result is always passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText( AudioItem item ) {
		String nowPlaying = "";

		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if ( hasAlbum || hasArtist || hasYear ) {
					String details = title + " " + "(";
					if ( hasAlbum ) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}

				if ( item.isRemote() ) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else if ( item.uri != null && item.uri.length() > 0 ) {
				nowPlaying = item.uri;
			}
		}

		nowPlaying = this.getString( R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * A null or empty file name counts as missing; otherwise the path comes from the cache
	 * service's item path.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File( cacheService.getItemPath( fileName )).exists();
	}

	/**
	 * Null counts as not new, so a live stream with a null uri never starts a fetch.
	 */
	private boolean isNewHtml(String html) {
		return html != null && ! html.equals(lastFetchedHtml);
	}

	// hands the freshly loaded list to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service's list matches the activity's current list, nothing needs
				// remapping; otherwise the service's track is only carried over when the new list
				// is the same playlist.
				if (! currentPlaylist.matches( playlist )) {
					if (! currentPlaylist.isSamePlaylist( newPlaylist )) {
						return;
					}
					int oldIndex = currentPlaylist.getCurrentIndex();

					// The service's stored index is stale when it is -1 or points at a different
					// item; then the current item is looked up in the new list, first as an item
					// and then by uri.
					if ( oldIndex == -1 || !(AudioItem.areSame( currentPlaylist.getItem( oldIndex ), audioService.getCurrentItem() ))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							oldIndex = newPlaylist.indexOf( currentItem );
							if ( oldIndex == -1 ) {
								oldIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							oldIndex = -1;
						}
					}
					// An index not found (-1) leaves the new list's own current index as it was.
					if ( newPlaylist.isValidIndex( oldIndex )) {
						newPlaylist.setCurrentIndex( oldIndex );
					}
				}
				// The new list inherits the service's playback state so saved state and row
				// drawing agree with the player.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	@Override
    public final void onItemClick(int index) {
		// The adapter reports negative positions when no row applies; those are ignored.
		if ( index < 0 ) {
			return;
		}

		playTrack(index);

        buildEventName();
        getString(R.string.Audio460656_activity_title);
    }

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// the item id carries the row position; onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6 /* info */,
						position,
						0 /* order */,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when isNonPhoneDevice returns true.
			if (showRingtoneOption && isNonPhoneDevice()) menu.add(1 /* ringtone */,
					position,
					0 /* order */,
					R.string.audio_context_menu_ringtone);
			if (showNotificationOption) menu.add(2 /* notification */,
					position, 0 /* order */,
					R.string.audio_context_menu_notification_sound);
			if (showAlarmOption) menu.add(3 /* alarm */,
					position,
					0 /* order */,
					R.string.audio_context_menu_alarm_sound);
			if (showShareOption) menu.add(4 /* share */,
					position,
					0 /* order */,
					R.string.audio_context_menu_share);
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
	protected final String getActivityTitle() {
		return getString(R.string.Audio460656_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Banners are shown only when the ad gate allows them for the key "none".
		return adChecker.isAllowed(this, "none");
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

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission; returning with settings
		// now writable continues to the storage permission step, otherwise the pending request is
		// dropped.
		if (requestCode == 50 ) {
		    if (canWriteSettings()) {            
		        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
		            requestStoragePermission(pendingRequestCode, pendingItemIndex);
		        }
		    } else {
		        pendingRequestCode = -1;
		        pendingItemIndex = -1;
		    }

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		// Play gives the service this list and starts the list's current track, or index 0 when
		// there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						Audio460656.this,
						audioService.getClass());
				int idx = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", idx);
				intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getString(R.string.Audio460656_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						Audio460656.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						Audio460656.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisList()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						Audio460656.this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio460656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisList()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						Audio460656.this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio460656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and confirms with a toast.
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
			Playlist.RepeatMode mode = currentRepeatMode();
			switch (mode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 marks an item that is not a row action, left to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			// Ringtone, notification and alarm first need permission to write system settings
			// (granted through the settings screen) and then storage permission;
			// requestStoragePermission runs the action once both are held.
			case 1:     // ringtone
				if ( showRingtoneOption ) {
				    if (canWriteSettings()) {
				        requestStoragePermission(1, position);
				    } else {
				        requestWriteSettingsPermission(1, position);
				    }

				}
				return true;
			case 2:    // notification
				if ( showNotificationOption ) {
				    if (canWriteSettings()) {
				        requestStoragePermission(2, position);
				    } else {
				        requestWriteSettingsPermission(2, position);
				    }

				}
				return true;
			case 3:    // alarm
				if ( showAlarmOption ) {
				    if (canWriteSettings()) {
				        requestStoragePermission(3, position);
				    } else {
				        requestWriteSettingsPermission(3, position);
				    }

				}
				return true;
			case 4:    // share
				if (showShareOption) {
					Intent intent = null;
       	             
					// Shares the row's now-playing text as plain text, falling back to an app-name
					// line when the text is empty.
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
	                        String nowPlaying = buildNowPlayingText( item1 );
	                        if ( nowPlaying.length() == 0 ) {
	                            nowPlaying = Audio460656.this.getString( R.string.listening_to, AppTheme.getAppName(Audio460656.this, Audio460656.this.themeId));
	                        }
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(Audio460656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio460656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 6:    // info
				// The item is parked in pendingInfoItem; showing dialog 3 triggers
				// onPrepareDialog, which starts the fetch.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						pendingInfoItem = item1;
						showDialog(3);
					}
				}
                return true;
			case 11:    // cache and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    Intent intent;
                    
                    // Live streams and non-downloadable items cannot be cached, so the action does
                    // nothing for them.
                    if ( item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {

                        // start the audio service once the download is ready

                        int randomPendingRequestCode = IdGenerator.next();

                    	Playlist l = playlist;
                        String trackTitle = item1.title;

                        // The play request sent once the download completes; it names the track,
                        // the playlist and the manager prefix so the service can find the list
                        // again.
                        Intent audioServiceIntent = new Intent(
                            "com.mivorio.dev717264.app887919.audio.action.PLAY",
                            null,
                            Audio460656.this,
                            AudioService.class);
                        audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                        audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                        if ( l != null ) {
                        	audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", l.id);
                        }
                        audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460656_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
                        }

                        // Nested so the service can reload the saved playlist file before playing
                        // if it no longer holds the list.
                        Intent playlistManagerIntent = Audio460656_PlaylistManager.createLoadIntent(
                        		Audio460656.this,
                                "Audio460656_playlist.json"); 

                        audioServiceIntent.putExtra(
                        		"com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                		Audio460656.this, 
                                		IdGenerator.next(),
                                        playlistManagerIntent, 0) );

                        PendingIntent pendingIntent;
                        pendingIntent = PendingIntent.getService(Audio460656.this, randomPendingRequestCode, audioServiceIntent, 0);
                        
            			if ( pendingIntent == null ) {
            				Toast.makeText(Audio460656.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            				return true;
            			}

            			// Without a bound cache service the download goes through a
            			// started-service intent carrying the same autoplay request; otherwise it
            			// is called directly.
            			if ( cacheService == null ) {
                            intent = new Intent(
                            		"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
            				intent.putExtra( "com.mivorio.dev717264.app887919.extra.AUTOPLAY", true );
            				intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
            				startService(intent);
            			} else {
                            cacheService.download(item1.uri, false, true, pendingIntent);
            			}
            			buildEventName();
            			getString(R.string.Audio460656_activity_title);
                    }
                }

                return true;
			case 12:    // background cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    Intent intent;
                    
                    if ( item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            			// Downloads without auto-play, by intent when the cache service is not
            			// bound and by queueing when it is.
            			if ( cacheService == null ) {
                            intent = new Intent(
                            		"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                            intent.putExtra( "com.mivorio.dev717264.app887919.extra.AUTOPLAY", false );
                            startService(intent);
            			} else {
            				cacheService.queueDownload( item1.uri );
            			}
            		}
                }
                return true;
			case 13:    // stop caching
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ( item1 != null ) {
                    	cacheService.cancelDownload( item1.uri );
                    }
                }
                return true;
			case 14:    // stream
			case 15:
				playTrack(position);
				buildEventName();
				getString(R.string.Audio460656_activity_title);
				return true;
			case 16:    // pause
				// Pause and stop act only when the row is the service's current track of this same
				// list.
				if ( audioService != null && playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), 
							null,
							Audio460656.this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:    // stop
				if ( audioService != null && playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(), 
							null,
							Audio460656.this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:    // back to the start
				// For the current track playback seeks to zero; in both cases the cache's stored
				// size for the item is reset to 0 when the cache service is bound, and the rows
				// redraw.
				if ( audioService != null && playlist != null ) {
					boolean current = 
							playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean refreshView = false;
					if ( current ) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if ( cacheService != null ) {
							cacheService.setItemSize( playlist.getUri(position), 0 );
						}
						refreshView = true;
					} else if ( cacheService != null ) {
						cacheService.setItemSize( playlist.getUri(position), 0 );
						refreshView = true;
					}
					if ( refreshView ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:    // delete cached file
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    Intent intent;

                    if ( item1 != null ) {
                		// Deletion goes by intent when the cache service is not bound, otherwise
                		// through a direct call.
                		if ( cacheService == null ) {
                            intent = new Intent(
                            		"com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item1.uri);
                            startService(intent);
                		} else {
                			cacheService.deleteCache( item1.uri );
                		}
                    }
                }
                return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460656_activity_title);

		// The controls are inflated from a stub with NO_ID so the inflated root does not take over
		// the stub's id; the stub is hidden if inflation yields nothing.
		ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls );
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);                
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null ) {
				musicControlsStub.setVisibility( View.GONE );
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( button != null ) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler; later code calls recyclerView.getAdapter() without
		// a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( themeId == -1 ) {
        	themeId = AppTheme.getThemeId( this );
        }

		boolean rerun = false;
		// Restores the dialog texts, refresh flags and title written by onSaveInstanceState; rerun
		// marks an info fetch that was under way.
		if (savedInstanceState != null) {      
			boolean savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			rerun = pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
            	setTrackTitle(currentTrackTitle);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Launch extras are read only on a fresh start, so recreation does not auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already busy, an expandable list is requested from it with a max
		// age of 0 when an info dialog is involved, else 24*60*60*1000 = 86,400,000 ms (one day);
		// other lists are built directly from resource arrays.
		if ( ! Audio460656_PlaylistManager.isLoading(Audio460656.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460656_track_types, R.array.Audio460656_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || rerun? 0 : 24 * 60 * 60 * 1000 );
			} else {
				// The inline build uses the same name, source, modes and owner that expandPlaylist
				// gives the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio460656/playlist_97";
				builder = builder.addTracks(this,
						R.array.Audio460656_track_files,
						R.array.Audio460656_track_titles,
						R.array.Audio460656_track_descriptions,
						R.array.Audio460656_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already working and will broadcast the result; on a fresh start the
			// flags come from the resource arrays, and an expansion in progress resumes the
			// spinner.
			if ( savedInstanceState == null ) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio460656_track_types, R.array.Audio460656_track_files);
			}

			if (Audio460656_PlaylistManager.isExpanding(Audio460656.this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys control music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if ( display != null) {
			initialRotation = display.getRotation();
		}

		// Colours are derived once the controls exist, so the icon and text lookups find their
		// views.
		applyThemeColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView because onPrepareDialog
            // fills it each time it is shown.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
                    .create();
			break;
		case 3:
            // Dialog 3 is the indeterminate progress shown while info loads; cancelling it cancels
            // the task and removes the dialog so it is built fresh next time.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
				public final void onCancel(DialogInterface dialog) {
					if (activeInfoTask != null) {
						activeInfoTask.cancel(true);
						activeInfoTask = null;
						pendingInfoItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is always shown in the action bar when enabled, and removed otherwise.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			item.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A refresh requested before the menu existed starts now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return   super.createOptionsMenu( menuInflater, menu );
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled and the service reference dropped so late callbacks find
		// nothing to update; the blink timer is stopped as well.
		if (activeInfoTask != null) {
			activeInfoTask.cancel( true );
			activeInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio460656.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before expanding so the list can return to the same
			// place when the adapter is refilled.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getString(R.string.Audio460656_activity_title);
				handled = true;
				break;
			case R.id.share:
				String shareTrack = "";
        		// Prefers the service's now-playing text, appending a remote item's uri; otherwise
        		// uses the list's current item; an empty result falls back to an app-name line.
        		if (audioService != null && audioService.isPrepared()) {
					String mainline = audioService.getNowPlayingText();
					if ( mainline != null && mainline.length() > 0 
							&& ! mainline.equals(getString(R.string.no_track))) {
						shareTrack = Audio460656.this.getString( R.string.listening_to, mainline);
					}
					AudioItem item1 = audioService.getCurrentItem();
	        		if ( item1 != null && item1.isRemote() ) {
	        			if ( shareTrack.length() > 0 ) {
	        				shareTrack += " ";
	        			}
	        			shareTrack += item1.uri; 
					}
        		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        			shareTrack = buildNowPlayingText( playlist.getCurrentItem() );
                } 
                if ( shareTrack.length() == 0 ) {
					shareTrack = Audio460656.this.getString( R.string.listening_to, AppTheme.getAppName(Audio460656.this, Audio460656.this.themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                startActivity(intent);
                handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), 
							null,
							Audio460656.this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and current track are saved on every pause.
		saveListPosition();  
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView info;

		switch(id) {
			case 2:
				// Each section is shown only when its text is non-empty; otherwise its heading,
				// separator line and text are all hidden.
				if ( showingTrackInfo && trackInfoView != null) {
					info = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (info != null) {
						info.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :                                    
								getString(R.string.track_has_no_title));
					}

					View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
					View infoLine = trackInfoView.findViewById(R.id.artist_line);
					info = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);          
						if (info != null) {
							info.setText(trackInfoArtist);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) infoHeading.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);         
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
					
					infoHeading = trackInfoView.findViewById(R.id.album_heading);
					infoLine = trackInfoView.findViewById(R.id.album_line);
					info = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);          
						if (info != null) {
							info.setText(trackInfoAlbum);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) infoHeading.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);         
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
					
					infoHeading = trackInfoView.findViewById(R.id.year_heading);
					infoLine = trackInfoView.findViewById(R.id.year_line);
					info = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);          
						if (info != null) {
							info.setText(trackInfoYear);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) infoHeading.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);         
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
					
					infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);          
						if (info != null) {
							info.setText(trackInfoShoutcast);
							info.setVisibility(View.VISIBLE);
						}
					} else {
						if (infoHeading != null) infoHeading.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);         
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}

					infoHeading = trackInfoView.findViewById(R.id.description_heading);
					infoLine = trackInfoView.findViewById(R.id.description_line);
					info = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (infoHeading != null) infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null) infoLine.setVisibility(View.VISIBLE);          
						if (info != null) {
							info.setText(trackInfoDescription);
							info.setVisibility(View.VISIBLE);
							// The scroll is posted so it is applied after the new text is laid
							// out.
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
						if (infoHeading != null) infoHeading.setVisibility(View.GONE);
						if (infoLine != null) infoLine.setVisibility(View.GONE);         
						if (info != null) {
							info.setVisibility(View.GONE);
						}
					}
				}
			break;
		case 3:
            // Runs each time dialog 3 is shown, so every showDialog(3) starts a new fetch for
            // pendingInfoItem.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
						@Override
						public final void run() {
                            Toast.makeText(
                                Audio460656.this,
                                R.string.error_unable_to_get_audio_item_information,
                                Toast.LENGTH_LONG ).show();
						}
					});
                }
                break;
            }
            // A live stream is fetched only when its uri differs from lastFetchedHtml; otherwise
            // the dialog opens with empty metadata.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {            
                    pendingInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(listener);
                    activeInfoTask = task;
                    task.execute(new String[]{audioItem.uri});            
                } else {
                    showTrackInfo(audioItem, TrackMetadata.empty());
                }
            } else {
                pendingInfoItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata info) {
                        showTrackInfo(audioItem, info);
                    }
                };
                // Assets are opened relative to the playlist folder, or the default folder when
                // there is no playlist; a failed open clears the request, closes the progress
                // dialog and shows a toast.
                if (audioItem.isAsset()) {
                    AssetInfoTask task;
                    task = new AssetInfoTask(listener);
                    activeInfoTask = task;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio460656/playlist_97";
                        if ( folder != null && !"".equals(folder)) {
                            filename= folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        activeInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                        	handler.post(new Runnable() {
                            	@Override
								public final void run() {
                            		Audio460656.this.removeDialog(3);
                            		Toast.makeText(
                            			Audio460656.this,
                            			R.string.error_getting_track_info,
                            			Toast.LENGTH_LONG ).show();
                            	}
                            });
                        }
                    }
                } else {
                    // Anything that is neither a live stream nor an asset is fetched by uri.
                    RemoteInfoTask task;
                    task = new RemoteInfoTask (listener);
                    activeInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            }
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				// Checks the submenu entry matching the current shuffle mode; repeat uses the same
				// approach, with unknown modes shown as off.
				int menuItemId = 
						(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
								R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(menuItemId);
				if ( menuItem != null ) {
					menuItem.setChecked( true );
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					default:
					case OFF:
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = submenu.findItem(menuItemId);
				if ( menuItem != null ) {
					menuItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1-3 match the context menu groups; the row comes from pendingItemIndex,
		// which is cleared afterwards whatever the result.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // Returning to an expandable list re-expands it if the manager's last status was EXPANDED,
        // or reloads it with a one-day max age if it was SAVED.
        if (playlistExpandable) {
    	    AdManager.refresh();
            PlaylistStatus status = Audio460656_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	            loadPlaylist( 	24 * 60 * 60 * 1000 );
	        }
		}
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
	public Object onRetainCustomNonConfigurationInstance() {		
	    retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys written here must match those read in onCreate.
		super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
		savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view, so it only updates while the dialog
		// is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", currentTrackTitle);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(Audio460656.this);

		// Binds both services once per start; the audio connection callback finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when not already held; onStop unregisters and nulls them,
		// so each start registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver( audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver( ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver( playlistReceiver, filter);
			}
		}

		// Runs before the service connects, so the strip first shows its idle state; the
		// connection callback redraws it.
		updatePlayerControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is written out unless the manager is already saving or expanding it.
		if ( playlistExpandable && ! Audio460656_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinds both services, including when the bind was requested but never connected.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Cached views are dropped so later lookups find them again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Stores the request, then either runs it at once when storage permission is held or asks for
	 * it, showing a rationale first if the system suggests one. onRequestPermissionsResult
	 * finishes the request using the same code.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
	    pendingRequestCode = requestCode;
	    pendingItemIndex = itemIndex;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	            != PackageManager.PERMISSION_GRANTED) {
                // should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	                showConfirmDialog(getString(R.string.file_save_permission_request), 
	                		new DialogInterface.OnClickListener() {
		    			@Override
		    			public final void onClick(DialogInterface dlg, int which) {
		    				switch (which) {
		    					case DialogInterface.BUTTON_NEGATIVE:
		    						pendingRequestCode = -1;
		    			            pendingItemIndex = -1;
		    						break;
		    					case DialogInterface.BUTTON_POSITIVE:
		    		                // ask user if it's OK to read/write storage
		    		                ActivityCompat.requestPermissions(
		    		                		Audio460656.this,
		    		                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    		                        pendingRequestCode);
		    						break;
		    				    default:
		    				    	pendingRequestCode = -1;
		    				        pendingItemIndex = -1;
		    				    	break;
		    				}
		    			}
		    		}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
			    			pendingRequestCode = -1;
				            pendingItemIndex = -1;
						}
					});
                } else {
                    // just request permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
	    } else {
	        // all ok, do it now
	        switch (requestCode) {
	            case 1:
	            setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
	        break;
	        case 2:
	            setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case 3:
	            setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
	            break;
	        default:
	            break;
	        }
	        pendingRequestCode = -1;
            pendingItemIndex = -1;
	    }
	}

    /**
     * Explains the need, then opens the system write-settings screen for this package; the result
     * arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dlg, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // ask user if it's OK to read/write settings
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
            }
        }
    }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dlg) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    });
    }
	
    private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);   
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);   
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * One Toast is reused so rapid messages replace each other instead of queueing; null or empty
	 * messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service list; when shuffling, the service list is
	 * shuffled only if its order differs from the freshly shuffled local list (or there is no
	 * local list), so a shared list is not shuffled twice. The mode is committed to preferences.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String msg) {
		Playlist l;
		
		if ( playlist != null ) {
			playlist.shuffleMode = mode;	
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		l = (audioService != null)? audioService.getPlaylist() : null;
		if ( l != null ) {
			l.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				if ( playlist != null? !l.hasSameOrder( playlist ) : true ) {
					l.shuffle();
				}
			}		
		}

		updateShuffleIcon( mode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setTrackTitle( final String newTitle ) {

		// The title is cached so onSaveInstanceState can keep it across recreation.
		currentTrackTitle = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);   
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
    }

	/**
	 * The local cursor moves even without a service, but playback starts only when the adapter has
	 * an item at the position and the service exists; if the service is not bound yet, the play
	 * intent is also used to bind it.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so setTrackTitle looks the view up again.
			trackTitleView = null;
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			} else {
				updatePlayerControls(); // this sets trackTitle as well
			}
		}
	}

	/**
	 * Sets the mode on the service and the local list, redraws the icon and commits the mode to
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
		ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleModeIndicator != null ) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					break;

				// Shuffle keeps the current drawable and only switches the tint to the accent
				// colour.
				case SHUFFLE:
					shuffleModeIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode ) {
		ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatModeIndicator != null ) {
			int fgColor;
			switch (mode) {
				default:
				case OFF:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					fgColor = secondaryColor;
					break;

				case ONE_TRACK:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					fgColor = accentColor;
					break;

				// The final tint for ALL_TRACKS is the accent colour, applied after the switch
				// with SRC_IN.
				case ALL_TRACKS:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					fgColor = ThemeUtils.resolveColor(Audio460656.this, R.attr.colorPrimary);
					repeatModeIndicator.setColorFilter( fgColor );
					fgColor = accentColor;
					break;
			}
			repeatModeIndicator.setColorFilter( fgColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * The same listener handles both buttons, so callers switch on the button code.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

    /**
     * Called by the info tasks' listener; the dialog work is posted through handler so it runs on
     * the activity's looper. The progress dialog is removed, the fields are filled, and dialog 2
     * is shown, which onPrepareDialog then populates.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        activeInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio460656.this.removeDialog(3);                
                    // Metadata is compared by reference with TrackMetadata.empty(); only real
                    // metadata adds the song title after a blank line and the status, listener and
                    // bitrate lines.
                    if (info != null && info != TrackMetadata.empty()){
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle
							= info.getSongTitle().length() > 0?
							item.title + eol + eol +  info.getSongTitle() :
                            	item.title; 
                        trackInfoShoutcast
                        = getString(
							info.status != 0?
								R.string.metadata_status_online : 
								R.string.metadata_status_offline)
							+ eol
							+ getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners )
							+ eol															
							+ getString(
								R.string.metadata_peak_listeners,
								info.peakListeners )
							+ eol
							+ getString(
								R.string.metadata_max_listeners,
								info.maxListeners )
							+ eol															
							+ getString(
								R.string.metadata_bitrate,
								info.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";                   
                    }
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
	 * The max age in milliseconds is passed to the manager with the file name.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.action.LOAD", null, Audio460656.this,
				Audio460656_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460656_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Seeds the manager with an empty list that carries the name, modes and owner, and passes the
	 * resource array ids to expand from; the manager is asked to save the result and the spinner
	 * starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460656.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460656_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio460656/playlist_97";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;                    
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio460656_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460656_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460656_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460656_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460656_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460656_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then restores the scroll
	 * position. A pending auto-play starts only when the service is stopped or paused on another
	 * list.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(Audio460656.this,
					Audio460656.this,
					Audio460656.this,
					playlist,
					R.layout.audio_list_row_audio460656));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();            

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist) ) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist) ) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * savedRepeatMode returns a value whenever preferences are available (defaulting to OFF), so
	 * the playlist and service fallbacks apply only without preferences; the shuffle lookup works
	 * the same way.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// A stored name that is not a constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Uses the activity's own preferences file; the saved index 0 is also the default.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {

		if (layoutManager == null) {
			return;
		}

		// NO_POSITION, for example with nothing fully visible, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if ( playlist != null ) {
					// The player state and current track are stored next to the scroll index.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service's playlist is the same playlist as the activity's.
	 */
	private boolean isPlayingThisList() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons( boolean isPlaying ) {
		// Play state counts only for this list, so exactly one of the two buttons is visible.
		isPlaying = isPlaying && isPlayingThisList();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);   
		}
		if ( playButton != null ) {
			if ( isPlaying ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);   
		}
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Before API 23 system settings need no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    } else {
	        return true;
	    }
	}
	
	private boolean isNonPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the device reports a phone type other than
		// PHONE_TYPE_NONE.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return 	Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Requires mounted external storage, an existing list, a valid row and a non-live item; a
	 * ringtone also requires isNonPhoneDevice to return true. The work is done by
	 * SetRingtoneService, which receives the item, folder and type.
	 */
	private void setRingtone( int trackItemIndex, int type ) {
		if ( ! isExternalStorageMounted() ) {
			Toast.makeText(
				this, 
				getString( 
						R.string.unable_to_set_no_external_storage, 
						getRingtoneTypeName(type) ), 
						Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if ( playlist.isValidIndex( trackItemIndex )) {
				item = playlist.getItem( trackItemIndex );
			}
		} else {
			Toast.makeText(Audio460656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if ( item != null ) {
			if ( item.type.isLiveStream()) {
				Toast.makeText(this, 
						getString(
								R.string.unable_to_set_live_stream, 
								getRingtoneTypeName( type ) ), 
						Toast.LENGTH_LONG ).show();
				return;
			}
			if ( ! this.isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE ) {
				Toast.makeText(
					this, 
					R.string.unable_to_set_ringtone_on_wifi, 
					Toast.LENGTH_LONG ).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra( "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra( "com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra( "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);  
			}
		} else {
			Toast.makeText(Audio460656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type ) {
		int resId;
		// Only the three RingtoneManager types used by this class are accepted; any other throws.
		switch (type) {
			default:
				throw new IllegalArgumentException( "Invalid type: " + String.valueOf( type));
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString( resId );
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".
			toLowerCase()
			+ "_event" ;
	}
}
