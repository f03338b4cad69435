/*
 * Shows one playlist of audio tracks in a list and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. In onCreate the playlist
 * is either built at once from resource arrays or, when those arrays mark it as expandable, loaded
 * or expanded by Audio460662_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes reach the screen in two ways: AudioServiceReceiver
 * broadcasts, and the progressUpdater poll, which moves the seek bar, time labels, title and
 * play/pause buttons. Services are bound and receivers registered in onStart and released in
 * onStop, so audioService and cacheService can be null and are checked before use. Context menus
 * and dialogs let the user set a track as ringtone, notification or alarm sound after permission
 * steps, share it, view track info fetched by a background task, and manage cached downloads.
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

public class Audio460662 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	/**
	 * Dialog ids used with showDialog and removeDialog: the track info dialog itself, and the
	 * indeterminate progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TYPE_TRACK_INFO = 2;
	private static final int DIALOG_TYPE_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request codes passed to requestPermissions; each code also selects the RingtoneManager type
	 * in ensureStoragePermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_SD_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SD_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SD_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen started by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume the pending ringtone request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	
	// Context menu group ids.
	private static final int GROUP_RINGTONE = 1;
	/**
	 * onCreateItemContextMenu adds the ringtone, notification, alarm, share and track-info groups;
	 * onContextItemSelected handles every group id listed here, reading the track index from the
	 * item id.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_QUEUE_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_CACHE = 19;
	
	private static boolean enabled = true;
	
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it each
	 * time.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	
	/**
	 * Theme color last given to applyColors, used as the background of the music controls layout.
	 */
	private int bgColor;

	/**
	 * Last text passed to setTrackTitle. Saved with instance state, and compared with the no_track
	 * string to decide whether a now-playing or stopped update may overwrite the title.
	 */
	private String statusText;
	
	/**
	 * Filled by audioConnection once binding completes and cleared in onDestroy; every use checks
	 * for null because broadcasts and clicks can arrive before the connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Set by cacheConnection; cacheService stays null until the cache service connects, and
	 * callers then fall back to starting that service with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Started once per cache connection and cancelled in onStop, so a reconciliation pass never
	 * outlives the bound services.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog each time the track info dialog is
	 * shown; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Vertical scroll offset of the track info dialog, saved on rotation and reapplied after the
	 * description is laid out; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text sections of the track info dialog, filled by setTrackInfo and kept in instance state; a
	 * null or empty value hides that section with its heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is up, and is
	 * saved as a parcelable so a recreated activity still counts as busy with it.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared once showTrackInfo receives a result.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Read by isNewHtml: a live stream whose uri equals this value skips the network fetch and
	 * shows empty metadata. Carried across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand; it
	 * decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are present;
	 * refreshPlaylistView and audioConnection consume and clear it.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Set while the activity hands back a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recycler;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh action. A refresh request made before that
	 * point is recorded in startProgressWhenReady and replayed when the menu is built.
	 * needRefreshAction decides whether the menu keeps the refresh item.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog is meant to be visible; saved so a recreated activity
	 * reloads with maxAge 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown on screen. When the service already holds the same playlist, this is replaced
	 * by the service's own instance so both share the current index and state.
	 */
	private Playlist playlist;
	
	private PlaylistLoader trackInfoLoader;

	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppTheme, and the share fallback text uses
	 * it to get the app name.
	 */
	int themeId = -1;
	
	/**
	 * Ringtone request held while permission dialogs or the system settings screen are open; -1 in
	 * both means nothing pending, and every exit path resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackPosition = -1;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * Starting values only; applyThemeColors replaces both with colors from the theme before the
	 * indicators are drawn.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * bindRequested stops onStart and playTrack from binding twice while a connection is still
	 * pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Switches for context and options menu entries; the context menu adds an entry only when its
	 * flag is set, and the handler checks the flag again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility used on the next blink tick; flipped after each tick so the current-time label
	 * alternates.
	 */
	private boolean titleBlinkVisible = false;
	
	/**
	 * Created on the thread that builds the activity, and used to post dialog work from task
	 * listeners and error paths onto that thread.
	 */
	private final Handler mainHandler = new Handler();
	
	private int lastRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
	 * Consumed once both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when AudioService binds: it stores the service, redraws the playback UI and settles
	 * which playlist instance the activity and the service share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference whose get() may yield null, so
			// the code below checks audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();
			isProgressLoggingEnabled();
			// A track of this playlist left paused shows the blinking time label straight away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of the same playlist, the activity
				// adopts the service's instance and the adapter shows it. If the service's
				// playlist is null or empty, the service is given the activity's playlist. A
				// non-empty, different playlist is left alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				// Starts the requested track only if the service is stopped, or paused on another
				// playlist, so a track already playing or paused here is not cut off. Example:
				// autoPlayTrack 3 while this playlist plays gives no restart, and the request is
				// still dropped.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						Audio460662.this.playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					Audio460662.this.playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Runs when AudioCacheService binds and starts the cache reconciliation pass; the task is
	 * created only here because doInBackground does nothing while activity.cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			
			cacheBound = true;
			
			// Picks the shared cache file first, then calls mergeAndDelete with this activity's
			// own cache file name.
			cacheService.switchCache("audio_cache.dat");

			cacheService.mergeAndDelete("Audio460662_cache.dat");
			
			isCacheSyncEnabled();
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio460662.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops trackInfoLoader.
			trackInfoLoader = null;
			isCacheSyncEnabled();
		}
		
	};
	
	/**
	 * Blinks the current-time label while playback is paused: each tick sets the visibility held
	 * in titleBlinkVisible and then flips it; stopBlink leaves the label visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}

	});

	/**
	 * Polls the service once a second while it plays: it copies the position into the seek bar and
	 * time label, then posts itself again. It stops when playback stops or when seekBar has been
	 * cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means unknown, so the label shows 0:00 instead of a
					// formatted value.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// If still playing, repeat auto-update of seekBar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				isProgressLoggingEnabled();
			}
		}

	};
	
	/**
	 * If the refresh menu item does not exist yet, the request is remembered so
	 * onCreateOptionsMenu can start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean p;
		
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			p = false;
		} else {
			p = true;
		}
		
		startProgressWhenReady = p;
	}

	/**
	 * Also clears any deferred request, so a menu built afterwards does not start the spinner
	 * again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the playback controls from the service. It looks up the seek bar again because
	 * onStop nulls it. Controls are active only when the service holds this playlist; otherwise
	 * everything returns to the no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				String timeText;

				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no title view is cached (playTrack clears
					// it on purpose), nothing has been shown yet, or the no-track placeholder is
					// showing, so an error or now-playing text is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					// Example: a position of 75000 ms goes through TimeFormatter into the current
					// label, while the seek bar maximum is the duration in the same units.
					setCurrentTimeText(timeText);

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeText = TimeFormatter.format(totalTime);
					} else {
						timeText = "0:00";
					}
					
					setTotalTimeText(timeText);
					
					if (audioService.isPlaying()) {
						// Restart auto-update of seekBar.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Reset seekBar.
					seekBar.setProgress(0);
				}
				
				// Seeking reaches the service only for drags by the user while this playlist is
				// active; changes made by code, such as progressUpdater, are ignored here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter a = recycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The intent carries only the file name; the playlist itself goes through the static
	 * setCurrentPlaylist, which is set before the manager service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.action.SAVE", null, this, Audio460662_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460662_playlist.json");
		
		Audio460662_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);		
	}
	
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds share text for one item. The title is followed by the non-empty artist, year and
	 * album in parentheses; a remote item also gets its uri. Example: title Song, artist A, empty
	 * year, album B, not remote gives "Song (A, B)". With no title, only the uri is used.
	 */
	private String buildNowPlayingText(AudioItem ai) {
		String nowPlayingText = "";
		
		if (ai != null) {
			String s = ai.title;
			
			if (s != null && s.length() > 0) {
				String artist = ai.artist;
				// Holds the item's year despite the local name.
				String genre = ai.year;
				String album = ai.album;
				
				boolean haveArtist = false;
				boolean haveGenre = false;
				boolean haveAlbum = false;
				
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				
				if (genre != null && genre.length() > 0) {
					haveGenre = true;
				}
				
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				
				if (haveArtist || haveGenre || haveAlbum) {
					s += " (";
					if (haveArtist) {
						s += artist;
						if (haveGenre) {
							s += ", " + genre;
						}
						if (haveAlbum) {
							s += ", " + album;
						}
					} else {
						if (haveGenre) {
							s += genre;
							if (haveAlbum) {
								s += ", " + album;
							}
						} else {
							if (haveAlbum) {
								s += album;
							}
						}
					}
					
					s += ")";
				}
				
				// For a remote item the uri is appended after a space, so the shared text names
				// the source.
				if (ai.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					
					s += ai.uri;
				}
				
				nowPlayingText = s;
			} else {
				String url = ai.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = ai.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to format string, even when the item is
		// null and the inner text is empty.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAge is in milliseconds, and
	 * callers pass either 24 hours or 0. The result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.action.LOAD", null, this, Audio460662_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460662_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(intent);
	}
	
	/**
	 * Fills the dialog fields from an item and optional stream metadata. When metadata is present,
	 * the stream's current song goes under the item title after a blank line, and the status block
	 * lists online state, listeners, peak, maximum and bitrate, one per line. Artist, album and
	 * year are always blank, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String status;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// A status of 0 counts as offline; any other value counts as online.
			status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ newLine + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Final step of a fetch. The task and pending item are cleared at once so a recreation after
	 * this point does not start another fetch; the dialog swap is posted to mainHandler so it runs
	 * on that handler's thread whichever thread the listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next request
					// builds a fresh one and onPrepareDialog runs again.
					Audio460662.this.removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TYPE_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL uses the tint color, SHUFFLE the accent color and keeps the current drawable, and
	 * any other mode falls back to the tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and the service's playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and shows an optional toast.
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
			// The service copy is reshuffled only when its order differs from the activity's
			// playlist, so a list that already has the new order is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * OFF uses the plain repeat icon with the tint; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both with the accent color applied at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Repeat mode is set on the service and on the activity's playlist, then stored under
	 * REPEAT_MODE so getRepeatMode reads it back first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back or outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * holds this playlist. Button views are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * True only when the cache service is bound, the name is non-empty, and the file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}
	
	/**
	 * A null uri counts as not new, so such an item never gets a live fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Last step before setting a sound. It records the request, then either shows the rationale
	 * dialog, asks the system for WRITE_EXTERNAL_STORAGE, or, when already granted, calls
	 * setRingtone at once. Requests end in onRequestPermissionsResult with the same code.
	 */
	private void ensureStoragePermission(int code, int trackPosition) {
		pendingPermissionCode = code;
		pendingTrackPosition = trackPosition;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingTrackPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field rather than the argument because this runs later,
							// after the user taps OK.
							ActivityCompat.requestPermissions(Audio460662.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
					
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackPosition = -1;
					}
					
				};
				
				showConfirmDialog(rationale, positive, cancelListener);
				return;
			}
			
			// Return response to onRequestPermissionsResult call.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			return;
		}
		
		// Permission already granted: the request code chooses the sound type; other codes do
		// nothing, and the pending fields are cleared in every case.
		switch (code) {
		case PERMISSION_REQUEST_SD_RINGTONE:
			setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case PERMISSION_REQUEST_SD_NOTIFICATION_SOUND:
			setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case PERMISSION_REQUEST_SD_ALARM_SOUND:
			setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			break;
		}
		
		pendingPermissionCode = -1;
		pendingTrackPosition = -1;
	}
	
	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
	 * service holds a different playlist (isSamePlaylist false), nothing changes. If it holds
	 * another instance of the same playlist, its current index is carried over. The service is
	 * then given newPlaylist, with playerState copied from the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers set the playlist field to newPlaylist before calling, so this compares
				// the service's list with the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// Falls back to finding the current item in the new list, first by item and
					// then by uri. Example: the service's index 2 no longer matches its current
					// item, the item is found at 5 in the new list, and 5 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// Index -1 or one beyond the new list leaves the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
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
	 * Explains why write-settings access is needed. OK opens the system screen for this package,
	 * and onActivityResult resumes the request; cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
		this.pendingPermissionCode = permissionRequestCode;
		this.pendingTrackPosition = trackIndex;
		
		String rationale = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionCode = -1;
					pendingTrackPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingPermissionCode = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
			
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
			
		};
		
		showConfirmDialog(rationale, positive, cancelListener);		
	}
	
	/**
	 * The view is looked up on first use; onStop does not clear this cache, unlike the title and
	 * seek bar.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * -1 means derive the accent from the text color of the toolbar theme, and if that theme is
	 * missing the previous accent stays. The tint is the theme's secondary color for that accent,
	 * or the accent itself. Transport buttons and times use the accent, the shuffle and repeat
	 * indicators the tint.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		
		tintColor = accentColor;
		
		int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
		}
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for ringtones a phone radio. Each failure shows its own toast. Then SetRingtoneService
	 * is started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(trackIndex)) {
					ai = playlist.getItem(trackIndex);
				}
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Makes the track current and asks the service to play it by index. If the service is not
	 * bound yet, it binds with the same intent, and audioConnection redraws the UI on connect
	 * instead of this method.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		// Requires the adapter to hold an item at that index; otherwise nothing is sent and the
		// index change stays local.
		if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Autoplay is cleared so the explicit track choice is not replaced by the service.
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clearing the cached view makes refreshPlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlaybackUi();
		}
	}
	
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Localized name of a sound type for toasts; any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		
		return getString(resId);
	}
	
	private static boolean isPlaybackRefreshEnabled() {
		return true;
	}
	
	private static boolean isProgressLoggingEnabled() {
		return false;
	}
	
	private static boolean isNowPlayingLoggingEnabled() {
		return true;
	}
	
	private static boolean isCacheSyncEnabled() {
		return false;
	}
	
	/**
	 * Gives "audio_event".
	 */
	private static String getEventType() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
	 * playlist with the stored modes is handed over through the static setter; the intent names
	 * the arrays and asks for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460662_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460662/playlist_103";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio460662_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460662_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460662_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460662_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460662_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460662_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Shows the current playlist. The adapter is created once and later only given the new list.
	 * The scroll position is restored, then any pending autoplay is consumed if the service is
	 * stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}
		
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460662));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no request pending, the method ends here and autoPlayPending is left as it
				// was.
				if (!autoPlayPending) {
					return;
				}
				
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Preferences file for REPEAT_MODE and PLAYLIST_MODE; the list position uses the activity's
	 * own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Stored mode first. readRepeatMode returns OFF when nothing is stored, so the fallbacks to
	 * the playlist or the service apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}
	
	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences preferences = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences preferences = getPrefs();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	/**
	 * Scrolls to the index saved by saveListPosition; with nothing saved it scrolls to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), along with the
	 * playlist's player state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * True whenever the service holds this playlist, even when it is paused or stopped; most UI
	 * updates and broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before Android M no runtime grant exists for system settings, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks the
		// ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected final void applyColors(int themeColor, int accentColor) {
		// -1 leaves the background as it is; the accent is passed through, where -1 again means
		// derive it from the theme.
		if (themeColor != -1) {
			bgColor = themeColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(bgColor);
			}
		}
		
		applyThemeColors(accentColor);
	}

	/**
	 * contextId is the track index; it becomes each item's id so onContextItemSelected can read it
	 * back with getItemId.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int contextId) {
		if (playlist != null && playlist.isValidIndex(contextId)) {
			AudioItem ai = playlist.getItem(contextId);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(GROUP_TRACK_INFO, contextId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(GROUP_RINGTONE, contextId, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, contextId, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM_SOUND, contextId, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareContextEnabled) {
				menu.add(GROUP_SHARE, contextId, 0, R.string.audio_context_menu_share);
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
	public final void onItemClick(int contextId) {
		// Negative ids mean no row and are ignored.
		if (contextId < 0) {
			return;
		}
		
		playTrack(contextId);
		
		getEventType();
		getString(R.string.Audio460662_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460662_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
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
	 * The settings screen's result code is ignored; canWriteSettings is checked again, and if
	 * access was granted the pending request goes on to the storage step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
					ensureStoragePermission(pendingPermissionCode, pendingTrackPosition);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Play resumes the playlist's current index, or 0 without a
	 * playlist. Previous and next go through the service only when it holds this playlist;
	 * otherwise they move the selection locally and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				
				getEventType();
				getString(R.string.Audio460662_activity_title);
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
		}
	}

	/**
	 * Every item id is a track index; -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		// Only records the item and opens the progress dialog; the fetch itself starts in
		// onPrepareDialog, which also runs again when the dialog is restored.
		if (groupId == GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem ai = playlist.getItem(id);
				if (ai != null) {
					pendingTrackInfoItem = ai;
					showDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		
		switch (groupId) {
		case GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				// Write-settings access is handled first; ensureStoragePermission then covers
				// storage, and the two requests share the pending fields.
				if (canWriteSettings()) {
					ensureStoragePermission(PERMISSION_REQUEST_SD_RINGTONE, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SD_RINGTONE, id);
				}
			}
			break;
			
		case GROUP_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(PERMISSION_REQUEST_SD_NOTIFICATION_SOUND, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SD_NOTIFICATION_SOUND, id);
				}
			}
			break;
			
		case GROUP_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(PERMISSION_REQUEST_SD_ALARM_SOUND, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SD_ALARM_SOUND, id);
				}
			}
			break;
			
		// Shares the track text as plain text; if the built text is empty, a message with the app
		// name is used.
		case GROUP_SHARE:
			if (shareContextEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						String nowPlayingText = buildNowPlayingText(ai);
						String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : nowPlayingText;
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
			
		// Download first, then play. A PendingIntent that plays this track in AudioService is
		// given to the cache service. It also carries a PendingIntent to reload the saved
		// playlist. Both use fresh IdGenerator request codes so matching PendingIntents are not
		// reused with flags 0.
		case GROUP_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(id);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist contextMenuPlaylist = playlist;
					String title = ai.title;
					
					Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", id);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					if (contextMenuPlaylist != null) {
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", contextMenuPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460662_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
					}
					
					Intent loadIntent = Audio460662_PlaylistManager.createLoadIntent(this, "Audio460662_playlist.json");
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					
					PendingIntent result = PendingIntent.getService(this, requestCode, intent, 0);
					if (result != null) {
						// When bound, the cache service is called directly; otherwise it is
						// started with the same uri and autoplay intent as extras.
						if (cacheService != null) {
							cacheService.download(ai.uri, false, true, result);
						} else {
							Intent startIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", ai.uri);
							startIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
							startIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", result);
							
							startService(startIntent);
						}
						
						getEventType();
						getString(R.string.Audio460662_activity_title);
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		// Queues the download without playing; live streams and items that cannot be downloaded
		// are skipped.
		case GROUP_QUEUE_DOWNLOAD:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(id);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					if (cacheService == null) {
						Intent startIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", ai.uri);
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
						
						startService(startIntent);
					} else {
						cacheService.queueDownload(ai.uri);
					}
				}
			}
			break;
			
		case GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem ai = playlist.getItem(id);
				if (ai != null) {
					cacheService.cancelDownload(ai.uri);
				}
			}
			break;
			
		case GROUP_PLAY:
		case GROUP_RESUME:
			playTrack(id);
			
			getEventType();
			getString(R.string.Audio460662_activity_title);
			break;
			
		// Pause and stop act only on the service's current track of this playlist; autoplay is
		// cleared first so the service does not move on by itself.
		case GROUP_PAUSE:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
			
		case GROUP_STOP:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			
		// For the playing track the service seeks to 0; in either case the cached item size is set
		// to 0 when the cache service is bound, and the list is redrawn to show it.
		case GROUP_RESET_POSITION:
			if (audioService != null && playlist != null) {
				boolean refreshList = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(id), 0);
					}
					refreshList = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(id), 0);
					refreshList = true;
				}
				
				if (refreshList) {
					RecyclerView.Adapter a = recycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Deletes the cached copy directly when bound, otherwise through a DELETE intent to the
		// cache service.
		case GROUP_DELETE_CACHE:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(id);
				if (ai != null) {
					if (cacheService == null) {
						Intent startIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", ai.uri);
						startService(startIntent);
					} else {
						cacheService.deleteCache(ai.uri);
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
	 * Builds the controls and list, restores saved dialog and menu state, and then obtains the
	 * playlist: built synchronously, loaded asynchronously, or left to a manager job already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460662_activity_title);
		
		// The stub's layout is set here; NO_ID keeps the inflated root's own id instead of giving
		// it a new one.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}
		
		boolean configureTrackList;
		// configureTrackList is true when the track info dialog was showing or a fetch was in
		// progress; it makes the later load pass 0 instead of 24 hours.
		if (savedState != null) {
			configureTrackList = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = configureTrackList;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				configureTrackList = true;
			}
			
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			configureTrackList = false;
		}
		
		// Read only on a fresh start, so a rotation does not start the same autoplay track again.
		Intent intent = getIntent();
		if (intent != null && savedState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// If the manager is idle: an expandable playlist is loaded asynchronously and arrives by
		// broadcast; otherwise it is built now from the four resource arrays. Example: a fresh
		// start with no dialog passes 24 * 60 * 60 * 1000 = 86400000 ms.
		if (!Audio460662_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460662_track_types, R.array.Audio460662_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !configureTrackList ? 24L * 60L * 60L * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460662/playlist_103";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio460662_track_files, R.array.Audio460662_track_titles, R.array.Audio460662_track_descriptions, R.array.Audio460662_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedState == null) {
				// A manager job is already running, so only the flags are set for a fresh start;
				// the playlist comes from that job's broadcast, with the spinner shown if it is
				// expanding.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460662_track_types, R.array.Audio460662_track_files);
			}
			if (Audio460662_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Set hardware volume control to media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 makes the accent and tint come from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs are built once per id and cached until removeDialog; onPrepareDialog fills
	 * them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TYPE_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogI, int whichButton) {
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
			
		case DIALOG_TYPE_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next request builds it anew.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						
						pendingTrackInfoItem = null;
						
						removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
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
	 * Share is shown as an action when enabled. Refresh stays only when the playlist can be
	 * expanded, and a refresh request made earlier starts its spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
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
		
		blinkController.stop();
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding. Share prefers the service's now-playing
	 * text plus the uri of a remote item, then the playlist's current item, then the app name. The
	 * shuffle items return false, so the superclass also sees them.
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
			saveListPosition();
			expandPlaylist();
			getEventType();
			getString(R.string.Audio460662_activity_title);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String titleText = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as if it were a title.
				if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, titleText);
				}
				
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += ai.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			String text = shareText.length() == 0 ? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : shareText;
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saving here keeps the list position even if the activity is later destroyed without
		// onStop.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Track info: each section is filled or hidden with its heading and divider depending on
	 * whether its text is empty. Getting info: a background task is chosen by the item's kind, and
	 * its listener ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {
		case DIALOG_TYPE_TRACK_INFO:
			// Skipped when the dialog is being restored without content or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so the saved offset is applied after the new description text has
						// been laid out.
						scroll.post(new Runnable() { 
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY); 
							} 
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
			
		// Live streams use StreamInfoTask, unless the uri matches lastBadHtml, in which case empty
		// metadata is shown at once. Asset items read a descriptor from the app's assets, and
		// everything else uses RemoteInfoTask with the uri.
		case DIALOG_TYPE_GETTING_TRACK_INFO:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata trackMetadata) {
								showTrackInfo(item, trackMetadata);
							}
						};
						
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
						return;
					}
					
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				
				pendingTrackInfoItem = item;
				
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata trackMetadata) {
						showTrackInfo(item, trackMetadata);
					}
				};
				
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String assetFileUri = item.uri;
						String folderName = playlist != null ? playlist.folder : "Audio460662/playlist_103";
						// Example: folder Audio460662/playlist_103 and uri a.mp3 give
						// Audio460662/playlist_103/a.mp3; a null or empty folder uses the uri
						// alone.
						String path = folderName != null && !"".equals(folderName) ? folderName + "/" + assetFileUri : assetFileUri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException ie) {
						ie.printStackTrace();
						
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] {item.uri});
				return;
			}
			
			// With no item to fetch, the progress dialog is removed in a posted step rather than
			// during its own preparation.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
					}
				});
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sm = menu.findItem(R.id.shuffle_mode);
		if (sm != null) {
			SubMenu smm = sm.getSubMenu();
			if (smm != null) {
				MenuItem th = smm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (th != null) {
					th.setChecked(true);
				}
			}
		}
		
		MenuItem rm = menu.findItem(R.id.repeat_mode);
		if (rm != null) {
			SubMenu rmm = rm.getSubMenu();
			if (rmm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int smId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK:
					smId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					smId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem th = rmm.findItem(smId);
				
				if (th != null) {
					th.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is checked; the pending request is cleared whether it was
	 * granted, denied, or belongs to another code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SD_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case PERMISSION_REQUEST_SD_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case PERMISSION_REQUEST_SD_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Back from the background, an expandable playlist follows the manager's stored status:
	 * EXPANDED expands again, SAVED reloads with a 24-hour limit, and other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460662_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated, not finished; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and the menu flags; the scroll offset is read from the
	 * live view only while the dialog is showing.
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services once per start, registers the three local receivers, and redraws the
	 * controls from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind to Service
		if (!serviceBound && !bindRequested) {
			// Both bindings share bindRequested, and onStop releases both together.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// create the filter and register it
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			// register receiver to listen for events
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// create the filter and register it
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			// register receiver to listen for events
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// create the filter and register it
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			// register receiver to listen for events
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
	}
	
	/**
	 * Reverses onStart. An expandable playlist is saved when the manager is idle, the sync task is
	 * cancelled, both services are unbound, and all receivers are unregistered. The cached title
	 * and seek bar views are cleared so the next refresh looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio460662_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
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
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results: LOADED and EXPANDED adopt the manager's playlist,
	 * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			
			if (loaded) {
				// && binds tighter than ||: the service is updated later only when it is bound and
				// either holds no playlist or holds the same playlist as before. This is decided
				// before the field is replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				
				// The stored modes are read before the new playlist replaces the field, so they
				// override whatever modes the loaded file holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460662_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded playlist is saved again right away; the expanded branch below does
					// not save, because expandPlaylist already asks for saving after expansion.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isPlaybackRefreshEnabled();
					refreshPlaybackUi();
					isProgressLoggingEnabled();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
					isCacheSyncEnabled();
				}
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio460662_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheSyncEnabled();
				}
				stopRefreshAnimation();
				return;
			}
			
			// The condition reduces to the action being ERROR.
			if (!"com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev717264.app887919.Audio460662.PlaylistManager.broadcast.ERROR".equals(action)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}
	
	/**
	 * Turns service broadcasts into UI changes; broadcasts are ignored unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title with a reset position; Stopped clears a real
				// title; Playing rebuilds the controls and restarts the poll; Paused starts the
				// blink. The list is redrawn after any state change.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isPlaybackRefreshEnabled();
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				
				RecyclerView.Adapter a = recycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				isProgressLoggingEnabled();
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingLoggingEnabled();
				String nowText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (nowText != null && nowText.length() != 0) {
					// A text change arriving after playback stopped blanks a real title instead of
					// showing stale text.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowText = "";
					}
				} else {
					nowText = getString(R.string.no_track);
				}
				setTrackTitle(nowText);
				return;
			}
			
			// The condition reduces to the action being ERROR; its message replaces the title.
			if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings cache entries in line with the files on disk and the service's playback state. A
	 * downloaded flag is kept only when caching is enabled and the file exists. A DOWNLOADED state
	 * without the flag gains it or resets to NONE. Returns whether anything changed, which
	 * onPostExecute uses to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio460662 activity;
		
		@Override
		protected final Object doInBackground(Object... params) {
			Playlist pl = activity.playlist;
			boolean changed = false;
			if (pl != null && activity.cacheService != null) {
				boolean cacheOnly = CacheSettings.isEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current track is
					// AudioItem.empty(), and the checks below also require isCurrentPlaylist, so
					// no row counts as current.
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						
						if (ai != null) {
							String url = ai.uri;
							boolean isCurrentTrack = ai.isSameAs(currentTrack);
							
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem ci = activity.cacheService.getCacheItem(url);
								if (ci.downloaded) {
									if (!(cacheOnly && activity.isCachedFileAvailable(ci.fileName))) {
										activity.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheOnly && activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState state = ci.state;
								// Queued entries are queued again only when auto-download is on;
								// with it off they are left as they are.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (ai.isDownloadable() && !ai.type.isLiveStream()) {
										activity.cacheService.queueDownload(ai.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track's state comes from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; when it is stopped the
							// row is left unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								
								activity.cacheService.setItemStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the download flags are checked; playback marks are
					// not changed.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						
						if (ai != null) {
							String url = ai.uri;
							
							if (activity.cacheService.hasCacheItem(url)) {
								CacheItem ci = activity.cacheService.getCacheItem(url);
								if (ci.downloaded) {
									if (cacheOnly && activity.isCachedFileAvailable(ci.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheOnly && activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			// The list is redrawn only if the pass changed something, was not cancelled, and the
			// list view still exists.
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter a = activity.recycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
}
