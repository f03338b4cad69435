/*
 * Shows one audio playlist in a RecyclerView, with transport, shuffle and repeat controls, and
 * binds to AudioService for playback and to AudioCacheService for downloads. The playlist is
 * either built at once from resource arrays or requested from the Audio460621_PlaylistManager
 * service. That service answers through local broadcasts, and PlaylistManagerReceiver then
 * installs the playlist, syncs it with the playback service and refreshes the adapter. onStart
 * binds both services and registers three receivers, and onStop undoes this and saves an
 * expandable playlist. Shuffle and repeat modes are kept in SharedPreferences and pushed to both
 * the local and the service playlist. Context-menu groups drive a track-info dialog, ringtone
 * setting through a permission chain, sharing and cache actions.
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

import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. The adapter receives it three times in
 * refreshAdapter.
 */
public class Audio460621 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter
		.ItemClickListener {
	/**
	 * Stays -1 until onCreate resolves it through AppTheme.getThemeId. The share actions use it to
	 * fetch the app name for their fallback text.
	 */
	int themeIndex = -1;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while the app waits on a
	 * permission dialog or the write-settings screen. -1 means nothing is pending, and every
	 * outcome path resets it together with pendingTrackIndex.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set in audioConnection.onServiceConnected and nulled in onDestroy. Binding is asynchronous,
	 * so almost every use first checks it for null.
	 */
	private AudioService audioService;
	/**
	 * When this is null, the download and delete actions fall back to startService intents. Cancel
	 * and clear-size need the bound instance.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the text shown in the track-info dialog. They are written to the instance
	 * state bundle and read back in onCreate, so a recreated activity can rebuild dialog 2 without
	 * fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is on screen. The dialog's OK and cancel handlers clear it, so it is not
	 * reshown after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set while progress dialog 3 fetches info for this item. It is saved as a Parcelable, so a
	 * restored activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because info-task callbacks can compare against it. isNewBadHtml fetches
	 * live-stream info only when the URI differs from this value.
	 */
	volatile String lastBadHtml;
	private static boolean firstLaunch = true;
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so quick mode changes replace its text instead of queueing new toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Static, so one gate object decides ads for all instances of this activity.
	 */
	private static MivorioActivity.AdGate adChecker = new MivorioActivity.AdGate();
	private int controlsColor;
	/**
	 * ARGB colours with a 0xDF alpha as defaults. applyThemeColor recomputes both from the toolbar
	 * theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * The pair guards binding: serviceBinding is set before bindService, so onStart does not bind
	 * twice while a connection is pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag decides whether a context-menu entry is offered in onCreateItemContextMenu and
	 * whether onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True when the track arrays must be expanded by the playlist manager. It decides whether
	 * onCreate loads, onRestart reloads and onStop saves through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the playlist and the bound service exist.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started when the cache service connects and cancelled in onStop, so it never outlives the
	 * binding.
	 */
	private PlaylistCacheTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built with a refresh item, and again when needRefreshAction
	 * removes it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the menu existed. onCreateOptionsMenu starts
	 * the animation once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu. It is saved across recreation.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private PlaylistLoader pendingAction;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String trackTitle;
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread. Info-task callbacks post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and
	 * refreshAdapter or audioConnection consume it once.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460621_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Delegates to the shared static gate, passing the fixed key "none".
		return adChecker.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request code requestWriteSettings uses for the system write-settings
		// screen. On return, a ringtone request is resumed only if the permission is now granted
		// and both pending values are set.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// The user left without granting, so the pending request is dropped.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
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
		// A null view is ignored. Otherwise the view id picks one of the controls wired up in
		// onCreate.
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				// Play hands the activity's playlist to the service and resets its start position.
				// It then sends the play action with the playlist's current index, or index 0 when
				// there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio460621_activity_title);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// If the service holds this playlist, the step goes through the service so
				// playback moves. Otherwise only the local cursor moves, and the adapter is
				// redrawn to show the new current row.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null) {
					// Without playback the playlist only moves its own position; nothing is
					// played.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Shuffle toggles between the two modes and announces the new state in a toast.
			case R.id.indicator_shuffle: {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(ShuffleMode.SHUFFLE, text);
				} else {
					String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(ShuffleMode.SEQUENTIAL, text);
				}
			} break;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			case R.id.indicator_repeat: {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						String text = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, text);
					} break;
					case ONE_TRACK: {
						String text = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, text);
					} break;
					case ALL_TRACKS: {
						String text = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, text);
					} break;
				}
			} break;
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone type.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The type argument is a RingtoneManager constant, not a menu group. The method checks
	 * external storage, rejects live streams and rejects ringtones without telephony, then passes
	 * the item, the playlist folder and the type to SetRingtoneService, which reports back through
	 * SetRingtoneReceiver broadcasts.
	 */
	private void setAsRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
				} else
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					// Only the ringtone type is blocked on devices without telephony. Notification
					// and alarm sounds go ahead.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The folder is sent alongside the item, so the service can locate the file
					// relative to it.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio460621_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu. An id of -1 marks an
		// item that was not added here, so it goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Group 6 stores the track and shows progress dialog 3. The fetch itself starts in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingTrackInfoItem = track;
						showDialog(3);
					}
				}
				break;
			// Groups 1 to 3 share one chain. If the app may write system settings, it goes
			// straight to the storage-permission step; otherwise the user is first asked to grant
			// write settings, and onActivityResult resumes from the pending fields.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			// Sharing sends the track's text as plain text. The app-name fallback is used when
			// that text is empty.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String text = buildNowPlayingText(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			// Group 11 downloads a track and then plays it. A play intent is wrapped in a
			// PendingIntent that the cache side can fire after the download. The intent carries
			// the playlist id, the manager's action prefix, the title and a second PendingIntent
			// that reloads the saved playlist JSON.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator. With a
						// fixed code, PendingIntent.getService could return an existing matching
						// PendingIntent in place of a new one.
						int playPendingIntentId = IdGenerator.next();
						Playlist playlistToSend = playlist;
						String track_title = track.title;
						Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						if (playlistToSend != null) {
							intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlistToSend.id);
						}
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
								Audio460621_PlaylistManager.getActionPrefix());
						if (track_title != null && !track_title.isEmpty()) {
							intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", track_title);
						}
						Intent reloadPlaylistIntent = Audio460621_PlaylistManager.createLoadIntent(this, "Audio460621_playlist.json");
						PendingIntent reloadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
																							 reloadPlaylistIntent, 0);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistPendingIntent);
						PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingIntentId, intent, 0);
						if (playPendingIntent != null) {
							// A bound cache service takes the download directly. Otherwise the
							// same request goes out as a DOWNLOAD intent with AUTOPLAY set and the
							// play PendingIntent attached.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getString(R.string.Audio460621_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 queues a download with no autoplay. As with group 11, live streams and
			// non-downloadable items are skipped.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(track.uri);
						}
					}
				}
				break;
			// Group 13 cancels a download only through a bound cache service; it has no intent
			// fallback.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio460621_activity_title);
				break;
			// Pause, and stop in group 17, act only when the row is the current track of the same
			// playlist the service holds. Auto-play is switched off first.
			case 16:
				if (audioService != null && playlist != null) {
					boolean localPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (localPlaylistActive) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean localPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (localPlaylistActive) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// If the row is the service's current track, playback rewinds to 0 and the cached size
			// is reset. Otherwise only the size is reset, which needs the bound cache service. The
			// list is redrawn only when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean localPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean clearOk = false;
					if (localPlaylistActive) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						clearOk = true;
					} else
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						clearOk = true;
					}
					if (clearOk) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes to the bound cache service, or else is sent as a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true to consume the selection.
		return true;
	}

	/**
	 * Builds "title (album, artist, year)", listing only the parts that are present, and appends
	 * the URI for remote items. Example: title "Song", album "A", no artist, year "1999" gives
	 * "Song (A, 1999)". With no title, the URI alone is used. The result is always formatted into
	 * the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += item.album;
						if (hasArtist) {
							text += ", " + item.artist;
						}
						if (hasYear) {
							text += ", " + item.year;
						}
					} else
					if (hasArtist) {
						text += item.artist;
						if (hasYear) {
							text += ", " + item.year;
						}
					} else
					if (hasYear) {
						text += item.year;
					}
					text += ")";
				}
				// For remote items the URI is added after a space so the share target gets a link.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else
			if (item.uri != null && item.uri.length() > 0) {
				// Without a title, the URI stands in for the whole text.
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The local broadcast manager is fetched first because onStart registers every receiver
		// through it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460621_activity_title);
		// The controls layout is inflated from a stub. If inflation yields nothing, the stub is
		// hidden so it takes no space.
		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControlsViewStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsViewStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The adapter is attached later, when a playlist exists, by refreshAdapter.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The theme index is resolved once. A value already set is kept.
		if (themeIndex == -1) {
			themeIndex = AppTheme.getThemeId(this);
		}
		boolean handledTrackInfo = false;
		// handledTrackInfo becomes true when the saved state shows the info dialog open or a fetch
		// pending. That forces a fresh playlist load with a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			handledTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				handledTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			String text = savedInstanceState.getString("StatusText");
			if (text != null) {
				setTrackTitle(text);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		// Auto-play is read only on a fresh start, so rotation does not replay the launch request.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved JSON,
		// accepted if no older than one day (86400000 ms), or 0 ms in the track-info case. A fixed
		// playlist is built here from the resource arrays and shown at once.
		if (!Audio460621_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460621_track_types, R.array.Audio460621_track_files);
			boolean loadPlaylist = false;
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist = true;
			}
			if (loadPlaylist) {
				long maxAge = (showingTrackInfo || handledTrackInfo ? 0 : 86400000L);
				loadPlaylist(maxAge);
			} else {
				// The expander folds the file, title, description and type arrays into one
				// playlist and tags it with the current modes and this class as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460621/playlist_64";
				Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio460621_track_files,
						R.array.Audio460621_track_titles, R.array.Audio460621_track_descriptions, R.array.Audio460621_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, its result arrives later through PlaylistManagerReceiver.
			// Only the flags are recomputed, and only on a fresh start, and the spinner is shown
			// if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460621_track_types, R.array.Audio460621_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio460621_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys control music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The current display rotation is stored in lastRotation.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		// -1 derives the control colours from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected final void applyColors(int primaryColor, int overrideColor) {
		if (primaryColor != -1) {
			controlsColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColor(overrideColor);
	}

	// -1 derives the accent color from the toolbar theme
	private void applyThemeColor(int overrideColor) {
		// The accent is the override colour or the toolbar theme's text colour. If the theme
		// attribute is missing and no override is given, the previous accent stays.
		int toolbarTheme;
		if (overrideColor != -1) {
			accentColor = overrideColor;
		} else {
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		// The secondary colour starts equal to the accent and is replaced by ThemeUtils' secondary
		// colour whenever a toolbar theme exists.
		secondaryColor = accentColor;
		toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarColor, accentColor);
		}
		// Play, pause, previous, next and both time labels take the accent. Shuffle and repeat
		// take the secondary colour until their indicators are updated for the active mode.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// These are managed dialogs: each id is created once, then onPrepareDialog runs on every
		// showDialog. Id 2 is the info sheet and id 3 the fetch progress.
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag keeps a recreated activity from reopening the
								// sheet.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
				// showDialog(3) prepares a new fetch. Nothing happens when no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2:
				// A missing title shows a placeholder string, but the other sections are hidden
				// when empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the new text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Each time dialog 3 is prepared, a fetch starts for the pending item. Live
				// streams use StreamInfoTask, assets use AssetInfoTask on a file descriptor, and
				// other items use RemoteInfoTask. Every task reports through the same listener to
				// showTrackInfo.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose URI equals lastBadHtml is not fetched again; its
						// info sheet opens with empty metadata.
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								public void onTrackInfo(TrackMetadata info) {
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							// TrackMetadata.empty() makes setTrackInfo take its no-metadata
							// branch.
							TrackMetadata info = TrackMetadata.empty();
							showTrackInfo(item, info);
						}
					} else {
						pendingTrackInfoItem = item;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfo(TrackMetadata info) {
								showTrackInfo(item, info);
							}
						};
						// An asset opens through AssetManager. Its path is the playlist folder
						// plus "/" plus the item URI, or the URI alone when the folder is empty.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String source = item.uri;
								// Without a playlist, the fixed asset folder used when the
								// playlist is built is assumed.
								String folder = playlist != null ? playlist.folder : "Audio460621/playlist_64";
								if (folder != null && !"".equals(folder)) {
									source = folder + "/" + source;
								}
								AssetFileDescriptor afd = getAssets().openFd(source);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											setTrackInfo(item, TrackMetadata.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, the progress dialog is removed in a posted runnable,
					// after preparation finishes.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// The task and item are cleared first, so a later cancel of dialog 3 finds no task to
		// stop.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// All dialog work is posted to the handler: close the progress dialog, fill the fields,
		// reset scroll to the top and open the sheet.
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Metadata counts as present only when it is non-null and a different object from
	 * TrackMetadata.empty(), compared by reference. Artist, album and year are always blanked
	 * here, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcastText;
		if (info != null && info != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A song title is added under the item title after a blank line. Example: item "Radio"
			// and song "Tune" give "Radio", an empty line, then "Tune".
			trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title);
			// The status line reads online when status is non-zero. It is followed by current and
			// unique listeners, peak, maximum and bitrate, one per line.
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String url) {
		// A null URL is never new. Any other URL is new unless it equals lastBadHtml, including
		// when lastBadHtml is null.
		return url != null && !url.equals(lastBadHtml);
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. Dismissing
		// the dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Sharing is pinned to the action bar with its own icon, or removed when disabled.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed. A spinner requested before the menu existed
		// is started now that the item is there.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat sub-menu entries that match the current modes. The enum is
		// mapped to menu ids, with repeat-off as the default.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int menuId = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Instance state mirrors what onCreate restores, plus the pending fetch item and the
		// scroll offset of an open sheet.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the sheet's ScrollView, so the saved position
		// matches what the user sees.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the manager's status decides: EXPANDED expands
		// again, and SAVED reloads the saved file if it is no older than one day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460621_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// One flag pair covers both bindings: the audio service with a START intent and the cache
		// service. Both use BIND_AUTO_CREATE, so the services are created if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when absent, so repeated starts do not
		// register it twice. onStop nulls each one after unregistering it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs before the services connect, so it normally shows the idle state until
		// audioConnection calls it again.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio460621_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The reconciliation task uses the cache service, so it is cancelled before that service
		// is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both connections are unbound together, matching the paired bind in onStart.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		// Dropping these references makes updatePlaybackUi and setTrackTitle look the views up
		// again. It also stops progressUpdater's loop, which needs seekBar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Any info fetch is cancelled, and the service reference is dropped before the activity
		// goes away. The blink timer is stopped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when non-configuration state is retained and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled tells whether this class consumed the item. Otherwise the superclass gets it,
		// which always happens for the shuffle entries and for repeat entries without a playlist.
		boolean handled = true;
		switch (item.getItemId()) {
			// Refresh saves the scroll position, then asks the manager to rebuild the playlist
			// from the resource arrays.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio460621_activity_title);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_on: {
				ShuffleMode mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				// The shuffle entries apply the mode but return unhandled, so the superclass also
				// sees the selection.
				handled = false;
			} break;
			case R.id.shuffle_mode_off: {
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
			} break;
			case R.id.repeat_mode_off: {
				// Repeat entries apply only with a loaded playlist.
				if (playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
			} break;
			case R.id.share: {
				String text = "";
				// With a prepared service, the service's now-playing text is used unless it is the
				// no_track placeholder. For remote items the URI is appended.
				if (audioService != null && audioService.isPrepared()) {
					String trackFile = audioService.getNowPlayingText();
					if (trackFile != null && trackFile.length() > 0) {
						if (!trackFile.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackFile);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				} else {
					// Without prepared playback, the text comes from the playlist's current item,
					// if it has one (index not -1).
					if (playlist != null) {
						int at = playlist.getCurrentIndex();
						if (at != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							text = buildNowPlayingText(currentItem);
						}
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppTheme.getAppName(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			} break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu groups passed by requestRingtonePermission, mapped
		// here to RingtoneManager types. A grant sets the sound for pendingTrackIndex.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including denials and other request
		// codes.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	// menuType is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission request code
	private void requestRingtonePermission(int menuType, final int position) {
		// The request is stored before any dialog opens, because the dialog listeners and
		// onRequestPermissionsResult read it back. With storage permission already granted, the
		// sound is set at once and the request cleared.
		pendingRingtoneType = menuType;
		this.pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the user confirms,
								// so it must still hold the menu group stored above.
								ActivityCompat.requestPermissions(Audio460621.this,
																  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
																  pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text, clickListener, cancelListener);
			} else {
				// Without a rationale to show, the system permission prompt appears directly, with
				// the menu group as request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuType);
			}
		} else {
			// Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types.
			switch (menuType) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettings(int menuType, int position) {
		// The pending fields are stored here and consumed by onActivityResult after the settings
		// screen returns with code 50. Declining or cancelling clears them.
		pendingRingtoneType = menuType;
		this.pendingTrackIndex = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the write-settings page for this app itself.
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		String text = getString(R.string.write_settings_permission_request);
		showConfirmDialog(text, clickListener, cancelListener);
	}

	@Override
	public void onPause() {
		// The scroll position is saved on every pause, so refreshAdapter can restore it.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	private void playTrack(int position) {
		// The playlist cursor moves before the service gets the playlist, so both agree on the
		// current track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is read through the adapter, so nothing plays when no adapter is attached, the
		// row is empty or the service is not bound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view lets updatePlaybackUi reload the title for the
				// new track.
				trackTitleView = null;
				// If the service started but is not yet bound, the same play intent is used for
				// binding, and audioConnection refreshes the UI when it connects.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeInMillis) {
		// Asks the manager to read the playlist JSON if it is no older than maxAgeInMillis.
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED come back, and the latter triggers an expansion.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.LOAD", null, this,
				Audio460621_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460621_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// Saves the current playlist to the JSON file through the manager service.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.SAVE", null, this,
				Audio460621_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460621_playlist.json");
		// The playlist is stored on the manager statically before the SAVE action is sent.
		Audio460621_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// The application context is used for the intent, so it does not hold this activity.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460621_PlaylistManager.class);
		// An empty playlist with the name, modes and owner is stored on the manager. The manager
		// fills it from the resource array ids passed as extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460621/playlist_64";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlistToExpand = expander.build();
		Audio460621_PlaylistManager.setLoadedPlaylist(playlistToExpand);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460621_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460621_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460621_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460621_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460621_playlist.json");
		// The manager saves the expanded list to the JSON file itself, so the EXPANDED handler
		// does not save again.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void restoreListPosition() {
		// Reads "listIndex" from this activity's own preferences, which saveListPosition writes;
		// it defaults to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = 0;
			lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	private void saveListPosition() {
		// Stores the first fully visible row, with -1 (no such row) stored as 0. With a playlist
		// it also stores the player state name and the current index. commit writes synchronously.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, separate from getPreferences, that holds the REPEAT_MODE and
		// PLAYLIST_MODE keys.
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist, whatever its playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private RepeatMode getRepeatMode() {
		// The saved preference wins. Because getSavedRepeatMode falls back to OFF, the playlist,
		// service and default branches apply only when getPrefs yields null.
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else
			if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		// The stored text must be a RepeatMode constant name, or Enum.valueOf throws
		// IllegalArgumentException. The shuffle reader has the same rule.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = Enum.valueOf(RepeatMode.class, repeatModeText);
		}
		return repeatMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeText = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Enum.valueOf(ShuffleMode.class, shuffleModeText);
		}
		return shuffleMode;
	}

	private void setRepeatMode(RepeatMode repeatMode, String messageText) {
		// The mode goes to the service, the local playlist, the indicator and preferences in that
		// order. A null or empty message skips the toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showStatusToast(messageText);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String messageText) {
		// Turning shuffle on reorders the local playlist at once.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service playlist takes the mode too, even when it holds a different playlist.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// the service's copy is shuffled unless it is the very playlist shuffled above
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showStatusToast(messageText);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// SEQUENTIAL resets the plain icon and uses the secondary colour. SHUFFLE keeps the
		// drawable and uses the accent.
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		// OFF uses the plain icon in the secondary colour, ONE_TRACK the repeat-one icon in the
		// accent, and ALL_TRACKS the plain icon in the accent.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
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
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event": "Audio" in lower case plus "_event".
		String eventName = "Audio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	private void refreshAdapter() {
		// The adapter is created on first use and its playlist swapped afterwards. The scroll
		// position is restored after either.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460621));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto-play waits for both a playlist and a service. Without the service, audioConnection
		// applies the same rule after binding.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean activeMatchesLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean autoPlay = false;
				// Auto-play starts when the service is stopped, or paused on a different playlist,
				// and never when it is playing. The requested index is consumed either way.
				if (audioService.isStopped()) {
					autoPlay = true;
				} else
				if (audioService.isPaused()) {
					autoPlay = !activeMatchesLoaded;
				}
				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else
			if (autoPlayPending) {
				// A pending auto-play without an index plays track 0 under the same rule.
				boolean activeMatchesLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean autoPlay = false;
				if (audioService.isStopped()) {
					autoPlay = true;
				} else
				if (audioService.isPaused()) {
					autoPlay = !activeMatchesLoaded;
				}
				if (autoPlay) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// keeps the service's current track when it is playing another copy of the loaded playlist
	private void syncServicePlaylist(Playlist loaded) {
		// Even a service with no playlist receives the loaded one and restarts from position 0.
		if (audioService != null && loaded != null) {
			Playlist lastPlaylist = audioService.getPlaylist();
			if (lastPlaylist != null) {
				// Static preparation is run before playlists are compared.
				Playlist.prepare();
				// When the service already holds a playlist matching the activity's current one,
				// the index search is skipped.
				if (!lastPlaylist.matches(playlist)) {
					// A service playing an unrelated playlist is left untouched.
					if (!lastPlaylist.isSamePlaylist(loaded)) {
						return;
					}
					// The service playlist's index is kept when its item matches the service's
					// current item. Otherwise the current item is found in the loaded playlist,
					// first as an item, then by URI; -1 means not found.
					int indexToPlay = lastPlaylist.getCurrentIndex();
					if (indexToPlay == -1 || !AudioItem.areSame(lastPlaylist.getItem(indexToPlay), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							indexToPlay = loaded.indexOf(currentTrack);
							if (indexToPlay == -1) {
								indexToPlay = loaded.indexOfUri(currentTrack.uri);
							}
						} else {
							indexToPlay = -1;
						}
					}
					if (loaded.isValidIndex(indexToPlay)) {
						loaded.setCurrentIndex(indexToPlay);
					}
				}
				// The loaded copy takes the service's playback state before it replaces the
				// service's playlist.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	private void startRefreshAnimation() {
		// Expanding the refresh action view acts as the spinner. Without the item, the request is
		// recorded for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 (M), no runtime write-settings grant exists, so the check passes.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as having
		// one.
		if (telephonyMgr != null && telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasService = false;
		}
		return hasService;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int type) {
		// Maps the three RingtoneManager types to display names. Any other value throws.
		int stringId = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void showStatusToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			// The toast is created once and then only has its text replaced.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(messageText);
				statusToast.show();
			}
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
			// Controls are live only while the service holds this playlist. Otherwise everything
			// resets to the idle state, including the no_track title and 0:00 times.
			if (audioService != null && isCurrentPlaylistPlaying) {
				seekBar.setEnabled(true);
				boolean isPlaying = false;
				// A prepared player sets the seek range to its duration in ms.
				if (audioService.isPrepared()) {
					isPlaying = true;
					seekBar.setMax(audioService.getDuration());
				}
				if (isPlaying) {
					// The title is fetched from the service only when no title view is cached or
					// the title is missing or still the placeholder.
					if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					int position = audioService.getCurrentPosition();
					String text = "0:00";
					// Position and duration use -1 for unknown, which shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int total = audioService.getDuration();
					text = "0:00";
					if (total != -1) {
						text = TimeFormatter.format(total);
					}
					setTotalTimeText(text);
					// While audio plays, progressUpdater runs again one second later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. Programmatic setProgress calls from updates would
						// otherwise seek playback back to itself.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The track list is redrawn as well, so its rows show no active track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service holds this playlist; otherwise play shows.
		// Views missing from the layout are skipped.
		boolean active = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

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

	private void setTrackTitle(String text) {
		trackTitle = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Updates the seek bar and time once, then reschedules itself every 1000 ms while audio
		// plays. It stops when seekBar is cleared or playback ends.
		public void run() {
			if (audioService != null) {
				String text = "0:00";
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						// An unknown position (-1) is passed on and the time label shows 0:00.
						seekBar.setProgress(position);
					}
					setCurrentTimeText(text);
					// Rescheduling only while playing ends the loop once audio pauses or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time blinks
	 * while paused. It starts on the Paused state and stops in resetBlink and onDestroy.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	private void resetBlink() {
		// Stops the blinking and leaves the time visible. Nothing happens until the time view has
		// been looked up.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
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
			} else
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: load and expand results install the new playlist,
	 * a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean activeMatchesLoaded;
			if ("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// previous playlist. A service without a playlist counts as a match.
				activeMatchesLoaded = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before the swap, so the loaded playlist keeps the user's saved
				// modes and not the modes stored in the file.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistLoaded = Audio460621_PlaylistManager.getLoadedPlaylist();
				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight back after syncing.
					savePlaylist();
					if (activeMatchesLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// If the service is paused on this playlist, the time starts blinking right
					// away.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						switch (state) {
							case Paused:
								if (blinkHelper != null) {
									blinkHelper.start();
								}
								break;
						}
					}
				}
			} else
			if ("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else
			if ("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion installs the playlist like a load but skips the save, since the
				// manager was told to save after expanding. It always stops the spinner.
				activeMatchesLoaded = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistLoaded = Audio460621_PlaylistManager.getLoadedPlaylist();
				if (playlistLoaded != null) {
					playlist = playlistLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (activeMatchesLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else
			if ("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else
			if ("com.mivorio.dev717264.app887919.Audio460621.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING gets a
				// reaction.
				final String statusText = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts to the controls, but only while the service holds this playlist;
	 * other broadcasts are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or Enum.valueOf throws.
				AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, playbackStateText);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Stopped:
						// Stopped resets position, time, buttons and blink. The seek bar may have
						// been cleared in onStop, so it is looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// A real title is blanked on stop, but the placeholder stays.
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else
			if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the no_track placeholder. While stopped, a real title
				// is replaced by an empty string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else
			if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line.
				String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's current track, off the
	 * UI thread. It returns true when anything changed, so onPostExecute can redraw the list. The
	 * activity field must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio460621 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Counts the changes made, and the result reports whether any were.
			int changesMade = 0;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is disabled, fileExists stays false below, so every downloaded item
				// is marked not downloaded.
				boolean manageSize = CacheSettings.isCacheEnabled();
				boolean playNow = CacheSettings.isAutoDownloadEnabled();
				AudioService service = activity.audioService;
				if (service != null) {
					boolean playerInSync = activity.playlist.isSamePlaylist(service.getPlaylist());
					// Out of sync, the items are compared against AudioItem.empty() in place of
					// the service's current item.
					AudioItem currentTrack = (playerInSync ? service.getCurrentItem() : AudioItem.empty());
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							// Marks whether this row is the player's current track.
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.hasCacheItem(filename)) {
								CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(filename);
								// A record flagged downloaded whose file is missing loses the
								// flag. A DOWNLOADED state without the flag gets the flag back if
								// the file exists, or is reset to NONE if it does not.
								if (cacheItem2.downloaded) {
									boolean fileExists = false;
									if (manageSize) {
										if (activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0) {
											File f = new File(activity.audioCacheService.getItemPath(cacheItem2.fileName));
											if (f.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(filename, false);
										changesMade++;
									}
								} else
								if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
									// Only the file check decides the result here, so the change
									// is counted either way.
									boolean fileExists = false;
									if (manageSize) {
										if (activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0) {
											File f = new File(activity.audioCacheService.getItemPath(cacheItem2.fileName));
											if (f.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(filename, true);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									changesMade++;
								}
								// The state is read from the record fetched before the updates
								// above, so it may not reflect them.
								CacheItem.CacheState state = cacheItem2.state;
								// With auto-download on, queued items that can be downloaded are
								// queued again with the service.
								if (playNow && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current track becomes STOPPED.
									if (!playerInSync || !isCurrentTrack) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
										changesMade++;
									}
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playerInSync && isCurrentTrack) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
										changesMade++;
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
										changesMade++;
									}
								} else
								if (service.isPaused()) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
									changesMade++;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the file checks run.
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filename = item.uri;
							if (activity.audioCacheService.hasCacheItem(filename)) {
								CacheItem item2 = activity.audioCacheService.getCacheItem(filename);
								if (item2.downloaded) {
									boolean fileExists = false;
									if (manageSize) {
										if (activity.audioCacheService != null && item2.fileName != null && item2.fileName.length() > 0) {
											File f = new File(activity.audioCacheService.getItemPath(item2.fileName));
											if (f.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(filename, false);
										changesMade++;
									}
								} else
								if (item2.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (manageSize) {
										if (activity.audioCacheService != null && item2.fileName != null && item2.fileName.length() > 0) {
											File f = new File(activity.audioCacheService.getItemPath(item2.fileName));
											if (f.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(filename, true);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									changesMade++;
								}
							}
						}
					}
				}
			}
			// The result is a boxed Boolean, and onPostExecute unboxes it.
			return changesMade > 0 ? true : false;
		}

		@Override
		protected final void onPostExecute(Object o) {
			// A cancelled task never redraws, even if it made changes.
			boolean updateUi = (Boolean) o;
			if (!isCancelled() && updateUi) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Keeps the bound cache service and runs a reconciliation pass each time it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The active cache file is switched first, then the file named for this activity is
			// merged into it and deleted.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460621_cache.dat");
			// A new task is created for each connection, because an AsyncTask can only be executed
			// once.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio460621.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingAction = null;
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Stores the service, refreshes the controls, and starts blinking if paused on this
		// playlist. It then reconciles playlists, handles any pending auto-play and refreshes the
		// mode indicators.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI refresh runs before the playlist reconciliation, so it reflects the service's
			// playlist as it was on connect.
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				switch (state) {
					case Paused:
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
				}
			}
			// A service with no playlist, or an empty one, receives the activity's playlist with
			// auto-play off.
			if (playlist != null && audioService != null) {
				Playlist lastPlaylist = audioService.getPlaylist();
				if (lastPlaylist == null || lastPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else
				if (playlist.isSamePlaylist(lastPlaylist)) {
					// When the service holds the same playlist, the activity adopts the service's
					// instance, so its cursor and state follow playback.
					playlist = lastPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(lastPlaylist);
					}
				}
				// As in refreshAdapter, auto-play starts only when the service is stopped, or
				// paused on another playlist.
				if (autoPlayTrack >= 0) {
					// The stopped-or-paused-elsewhere check repeats refreshAdapter's rule, and the
					// requested index is consumed either way.
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else
				if (autoPlayPending) {
					// A pending auto-play without an index plays track 0 here with no
					// playback-state check.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed after the connection, so they show the modes now in effect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
}
