/*
 * Shows one fixed playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending start intents to a bound AudioService. It also binds
 * AudioCacheService for downloads, and it uses Audio460688_PlaylistManager to load, expand and
 * save the playlist as JSON. Results come back as local broadcasts, which update the shared
 * playlist field, the list adapter and the control bar. A long press opens a context menu that
 * shows track info, shares text or sets a track as ringtone, notification or alarm sound. Setting
 * a sound goes through the write-settings permission and then the storage permission, with the
 * choice held in pendingSoundType and pendingTrackIndex. Binding happens in onStart and unbinding
 * in onStop, and view references are looked up lazily because onStop drops some of them.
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
 * The activity is its own click listener for the control bar, and it also receives row clicks and
 * context-menu creation from PlaylistAdapter, which is built with this activity as both listeners
 * in refreshPlaylistView.
 */
public class Audio460688 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Ids for the managed dialogs used with showDialog. DLG_GETTING_TRACK_INFO is an indeterminate
	 * progress dialog, and its onPrepareDialog starts the metadata task. That task finishes by
	 * removing it and showing DLG_TRACK_INFO.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Each context-menu item uses its group id as the action and its item id as the playlist
	 * index, so onContextItemSelected switches on the group and reads the row from getItemId.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * The download, cache and playback groups from here down are dispatched in
	 * onContextItemSelected in the same way as the sound groups, with the item id taken as the
	 * playlist index.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_OFFLINE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	// Pending sound types, also used as permission request codes
	private static final int RT_RINGTONE = 1;
	/**
	 * These values are passed to ActivityCompat.requestPermissions as request codes, so
	 * onRequestPermissionsResult can tell which sound type to set. They are mapped to
	 * RingtoneManager types by explicit switches, never by their numeric value.
	 */
	private static final int RT_NOTIFICATION = 2;
	private static final int RT_ALARM = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * or drop the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age onRestart passes when it asks the
	 * manager to reload a saved playlist.
	 */
	private static final long DAY_MILLISECS = 86400000L;

	/**
	 * -1 means the theme label has not been resolved yet. onCreate fills it from
	 * AppTheme.getThemeId, and the share fallbacks pass it to AppTheme.getAppName.
	 */
	int labelIndex = -1;

	private static boolean enabled = true;
	/**
	 * Static, so one instance is shared by every instance of this activity. shouldShowAds asks it
	 * before ads are shown.
	 */
	private static AdGate adGate = new AdGate();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding becomes true as soon as bindService is requested, and serviceBound becomes
	 * true only in onServiceConnected. onStart binds only when both are false, and onStop unbinds
	 * when either is true, so the two services are never bound twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int bgColor;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is kept and reused, so quick mode toggles replace the visible message instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled by the blink timer on each tick to alternate the current-time text between visible
	 * and invisible while playback is paused.
	 */
	private boolean titleBlinkVisible = false;
    /**
     * Created with the activity and so bound to its thread. Task callbacks post removeDialog and
     * showDialog through it.
     */
    private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the playlist is loaded and expanded by the manager service and saved as JSON,
	 * false when onCreate builds it directly from the resource arrays. It also decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When set, refreshPlaylistView and onServiceConnected start track 0 once
     * a playlist and service are both present.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the menu's refresh item, or null when the menu drops it. refreshSpinning
	 * records a spinner request that arrived before the item existed, and onCreateOptionsMenu
	 * replays it.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for an expandable playlist,
	 * and it is saved and restored across recreation.
	 */
	private boolean refreshNeeded;
	private PlaylistLoader playlistTask;
	private Playlist playlist;
	/**
	 * The stream URI compared in isDifferentFromLastHtml. When a stream's URI equals it, the
	 * metadata fetch is skipped and the dialog opens with empty metadata. It is volatile so a
	 * write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is reset
     * to -1 once consumed so the auto-play happens at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type (an RT_ value) and row index kept across the permission dialogs and the settings
     * screen. Both are reset to -1 whenever the request finishes, is denied or is cancelled.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can store it as "StatusText".
     */
    private String trackTitleText;

    /**
     * A bg of -1 keeps the current control-bar background. fg is passed on to applyThemeColor,
     * where -1 means the tint is taken from the toolbar theme.
     */
    @Override
	protected final void applyColors(int bg, int fg) {
		if (bg != -1) {
			bgColor = bg;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(bgColor);
			}
		}
		applyThemeColor(fg);
	}

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
			if (item != null) {
				// With an item the header shows its title and track info is offered. With a null
				// item only the generic header is set and the track-info entry is left out.
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when hasTelephony reports a phone radio, matching
            // the check setAsSound repeats later.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareActionEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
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

	/**
	 * Negative indices, such as the -1 that RecyclerView uses for no position, are ignored before
	 * anything is played.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrackAt(itemIndex);
		getEventName();
		getString(R.string.Audio460688_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460688_activity_title);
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
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionForSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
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
		if (id == R.id.play) {
            // Hands the service this activity's playlist and asks it to play the playlist's
            // current index, or index 0 when there is no playlist, from position zero.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent play = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
                play.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(play);

				getEventName();
				getString(R.string.Audio460688_activity_title);
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
                startService(pause);
            }
		} else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
                startService(stop);
            }
		} else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go through the service.
            // Otherwise only the local playlist cursor moves and the list is redrawn to show the
            // new current row, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
                startService(prev);
            } else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
                startService(next);
            } else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so one tap switches to SEQUENTIAL and
			// the next tap switches back to SHUFFLE.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows its own
			// toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
					// Storing the item before showDialog matters because onPrepareDialog for the
					// progress dialog reads trackInfoItem to choose and start the metadata task.
					trackInfoItem = selectedItem;
					showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            break;

        case GROUP_RINGTONE:
            if (ringtoneMenuEnabled) {
                // On Android M and later, setting a sound first needs the write-settings
                // permission from the system screen. When it is already held, the flow goes
                // straight to the storage-permission step with the sound type and row.
                if (canWriteSystemSettings()) {
                    requestStoragePermissionForSound(RT_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(RT_RINGTONE, index);
                }
            }
            break;

        case GROUP_NOTIFICATION:
            if (notificationMenuEnabled) {
                if (canWriteSystemSettings()) {
                    requestStoragePermissionForSound(RT_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(RT_NOTIFICATION, index);
                }
            }
            break;

        case GROUP_ALARM:
            if (alarmMenuEnabled) {
                if (canWriteSystemSettings()) {
                    requestStoragePermissionForSound(RT_ALARM, index);
                } else {
                    requestWriteSettingsPermission(RT_ALARM, index);
                }
            }
            break;

        case GROUP_SHARE:
            Intent shareIntent = null;
            if (shareActionEnabled) {
				if (playlist != null) {
					AudioItem share = playlist.getItem(index);
					if (share != null) {
						// The share text is built from the selected row's metadata. The
						// empty-length fallback replaces it with the app name from AppTheme.
						String sharing = buildNowPlayingText(share);
						if (sharing.length() == 0) {
							sharing = getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, labelIndex)});
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, sharing);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case GROUP_DOWNLOAD_AND_PLAY:
            // Only downloadable items that are not live streams qualify. The cache service
            // downloads the file and fires autoPlayIntent afterwards, which starts AudioService on
            // this row of this playlist.
            if (playlist != null) {
                AudioItem cachedItem = playlist.getItem(index);
                if ((cachedItem != null)
                        && cachedItem.isDownloadable()
                        && !cachedItem.type.isLiveStream()) {
                    // IdGenerator.next supplies fresh request codes so the outer and nested
                    // PendingIntents do not match and reuse an earlier PendingIntent that has
                    // equal intent data.
                    int requestCode = IdGenerator.next();
                    String title = cachedItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio460688_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
                    }
                    // The play intent carries a nested PendingIntent that loads the saved playlist
                    // JSON, so the service can rebuild the playlist when it plays the track after
                    // the download.
                    Intent loadIntent = Audio460688_PlaylistManager.buildLoadIntent(this, "Audio460688_playlist.json");
                    playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // When the cache service is bound it is called directly. Otherwise it is
                        // started with an intent that carries the same URI, autoplay flag and
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(cachedItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cachedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getString(R.string.Audio460688_activity_title);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem cachedItem = playlist.getItem(index);
                if ((cachedItem != null)
                        && cachedItem.isDownloadable()
                        && !cachedItem.type.isLiveStream()) {
					// Queues a plain download with autoplay off, either through the bound cache
					// service or by starting it with a DOWNLOAD intent.
					if (audioCacheService == null) {
						Intent startIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cachedItem.uri);
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
						startService(startIntent);
					}else {
						audioCacheService.queueDownload(cachedItem.uri);
					}
                }
            }
            break;

        case GROUP_CANCEL_DOWNLOAD:
            // Cancelling works only through a bound cache service, and no start intent is sent.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem cachedItem = playlist.getItem(index);
				if (cachedItem != null) {
					audioCacheService.cancelDownload(cachedItem.uri);
				}
            }
            break;

        case GROUP_PLAY:
        case GROUP_PLAY_OFFLINE:
            playTrackAt(index);
            getEventName();
            getString(R.string.Audio460688_activity_title);
            break;

        case GROUP_PAUSE:
            // Pause and stop act only when the row is the current track of the very playlist the
            // service is playing. Auto-play is turned off first so the service does not resume on
            // its own.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pause = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pause);
            }
            break;

        case GROUP_STOP:
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent stop = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stop);
            }
            break;

        case GROUP_RESET_POSITION:
            // On the playing row the service seeks to zero and the cached size is cleared. On any
            // other row only the cached size is cleared, and that needs the cache service. The
            // list redraws only if one of these ran.
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(index), 0);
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

        case GROUP_DELETE_DOWNLOAD:
            if (playlist != null) {
                AudioItem cachedItem = playlist.getItem(index);
				if (cachedItem != null) {
					// With no bound cache service, a DELETE intent starts it to remove the cached
					// file for this URI.
					if (audioCacheService == null) {
						Intent startIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cachedItem.uri);
						startService(startIntent);
					}else {
						audioCacheService.deleteCache(cachedItem.uri);
					}
				}
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Remember the broadcast manager for easier access below
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460688_activity_title);

        // The control bar is a ViewStub filled with the music_controls layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup. Both are looked up lazily here
        // and again in updatePlayPauseButtons.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's size, so it can skip re-measuring itself when the
		// adapter data changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelIndex == -1) {
			labelIndex = AppTheme.getThemeId(this);
		}

		// showingTrackInfo becomes true when the dialog was open or a metadata fetch was still
		// pending. A pending trackInfoItem means the fetch must restart.
		boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restores the last title so a recreated activity shows the same status text before
			// the service reconnects.
			trackTitleText = savedInstanceState.getString("StatusText");
			if (trackTitleText != null) {
				setTrackTitle(trackTitleText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch. A recreated activity has saved
        // state and skips it, so rotating the screen does not restart playback.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		autoPlayPending = false;

		// When no manager load is under way, an expandable playlist is requested from the manager,
		// and otherwise the playlist is built right away from the four resource arrays.
		if (!Audio460688_PlaylistManager.isLoading(this)) {
			// If the playlist is expandable we should be trying to present a saved list first and asynchronously updating
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460688_track_types, R.array.Audio460688_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms normally. The age passed is 0 instead while
                // the track-info dialog is open or pending.
                long maxAgeMillis = ((showingTrackInfo || trackInfoShowing) ? 0 : (24 * 60 * 60 * 1000));
				requestPlaylistLoad(maxAgeMillis);
			}else {
                Playlist.PlaylistExpander pe;
				pe = new Playlist.PlaylistExpander(this);
				pe.name = "Audio460688/playlist_126";
				pe = pe.addTracks(this, R.array.Audio460688_track_files,
						R.array.Audio460688_track_titles,
						R.array.Audio460688_track_descriptions,
						R.array.Audio460688_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				// A non-expandable playlist is available at once, so the adapter can be attached
				// immediately. Its shuffle and repeat modes come from the saved preferences.
				playlist = pe.build();
				refreshPlaylistView();
			}
		}else {
			// A load is already under way, so no new request is sent. The flags are recomputed
			// only on a fresh launch because saved state restores them otherwise, and the spinner
			// is started if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460688_track_types, R.array.Audio460688_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio460688_PlaylistManager.isExpanding(this)) {
                resetRefreshIndicator();
            }
		}

        // Hardware volume keys on this screen control the music stream even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// -1 tells applyThemeColor to take the tint from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DLG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog and
			// onSaveInstanceState look up its text and scroll views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i1) {
							// Closing the dialog by OK or by cancel clears trackInfoShowing, so it
							// is not saved as open and not reopened after recreation.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create()
					;
			break;

		case DLG_GETTING_TRACK_INFO:
			ProgressDialog d = new ProgressDialog(this);
			dialog = d;
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and forgets the item. The
			// dialog is removed so the next showDialog builds a fresh one. With no task, the
			// cancel does nothing extra.
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DLG_GETTING_TRACK_INFO);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item so resetRefreshIndicator can spin it. If a spin was asked for
		// before the menu existed, it is started now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				resetRefreshIndicator();
			}
		}else {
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
		trackInfoItem = null;
		audioService = null;
		if (titleBlinkTimer != null) {
			titleBlinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			String sharing = "";
			// Prefers the service's now-playing text while it has a prepared track, skipping the
			// no_track placeholder, and appends the URI of a remote current item. Otherwise it
			// uses the local current item, and as a last resort the app name.
			if ((audioService != null) && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					sharing = getString(R.string.listening_to, trackTitle);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.isRemote()) {
					if (sharing.length() > 0) {
						sharing += " ";
					}
					sharing += ai.uri;
				}
			}else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				sharing = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (sharing.length() == 0) {
				sharing = getString(R.string.listening_to, new Object[]{AppTheme.getAppName(this, labelIndex)});
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, sharing);
			startActivity(share);

			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll position before the playlist is rebuilt, so restoreListPosition can
			// bring it back once the expanded list arrives.
			saveListPosition();

			expandPlaylist();

			getEventName();
			getString(R.string.Audio460688_activity_title);
			handled = true;
			break;

		case R.id.stop:
            if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
                startService(stop);
            }
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {
		case DLG_TRACK_INFO:
			if (trackInfoShowing && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title falls back to the track_has_no_title string, so the
					// title row is always shown.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					}else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
				View titleSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.album_heading);
				titleSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.year_heading);
				titleSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				titleSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				titleHeading = trackInfoView.findViewById(R.id.description_heading);
				titleSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView commentsView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.VISIBLE);
					}
					if (commentsView != null) {
						commentsView.setText(trackInfoDescription);
                        commentsView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position of the track info
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable() {
								@Override
								public void run() {
									finalScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleSeparator != null) {
						titleSeparator.setVisibility(View.GONE);
					}
					if (commentsView != null) {
						commentsView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DLG_GETTING_TRACK_INFO:
			// Captured in a final local because the listeners below need it after
			// this.trackInfoItem is cleared on completion.
			final AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem != null) {
				// Live streams use StreamInfoTask, assets use AssetInfoTask on an opened file
				// descriptor, and anything else uses RemoteInfoTask. All three report to a
				// listener that either shows the info or removes the progress dialog.
				if (trackInfoItem.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml skips the network fetch and opens the
					// dialog at once with empty metadata.
					if (isDifferentFromLastHtml(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata info) {
								// The empty metadata instance, compared by reference, means the
								// fetch produced nothing. The state is cleared and only the
								// progress dialog is removed, with no info dialog.
								if (info == TrackMetadata.empty()) {
									trackInfoTask = null;
									Audio460688.this.trackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DLG_GETTING_TRACK_INFO);
											}
										});
									}
									return;
								}
								showTrackInfo(trackInfoItem, info);
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackInfoItem.uri});
					}else {
						showTrackInfo(trackInfoItem, TrackMetadata.empty());
					}
				}else {
					this.trackInfoItem = trackInfoItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata trackMetadata) {
							if (trackMetadata == TrackMetadata.empty()) {
								trackInfoTask = null;
								Audio460688.this.trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DLG_GETTING_TRACK_INFO);
										}
									});
								}
								return;
							}
							showTrackInfo(trackInfoItem, trackMetadata);
						}
					};
					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String sourceName = trackInfoItem.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "Audio460688/playlist_126" and uri "a.mp3" open
							// "Audio460688/playlist_126/a.mp3". An empty or null folder leaves the
							// uri unchanged.
							String folder = (playlist != null) ? playlist.folder : "Audio460688/playlist_126";
							if (folder != null && !"".equals(folder)) {
								sourceName = folder + "/" + sourceName;
							}
							AssetFileDescriptor fd = getAssets().openFd(sourceName);
							assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DLG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{trackInfoItem.uri});
					}
				}
			}else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		if (submenu != null) {
			SubMenu shuffleMenu = submenu.getSubMenu();
			if (shuffleMenu != null) {
				switch (getShuffleMode()) {
				case SEQUENTIAL:
					submenu = shuffleMenu.findItem(R.id.shuffle_mode_off);
					break;

				default:
					submenu = shuffleMenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				if (submenu != null) {
					submenu.setChecked(true);
				}
			}
		}
		
		submenu = menu.findItem(R.id.repeat_mode);
		if (submenu != null) {
			SubMenu repeatMenu = submenu.getSubMenu();
			if (repeatMenu != null) {
				int itemId;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				submenu = repeatMenu.findItem(itemId);
				if (submenu != null) {
					submenu.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        case RT_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case RT_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case RT_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460688_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DAY_MILLISECS);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitleText);
	}

    @Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together and unbound together in onStop, so one pair of flags
		// covers both connections.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
			// The START intent only identifies the service for binding. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent start = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
					this, AudioService.class);
			start.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar, times and buttons up to date with whatever is playing now, even
		// before the service connection arrives.
		refreshPlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio460688_PlaylistManager.isSaving(this)) {
				savePlaylistState();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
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

		// These references are nulled because the lazy lookups in setTrackTitle and
		// refreshPlaybackState find the views again.
		trackTitleView = null;
        seekBar = null;

		clearRefreshIndicator();
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * True only when the service is connected and its playlist is the same playlist as this
	 * activity's, judged by Playlist.isSamePlaylist rather than by object identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSystemSettings() {
		// Before Android M there is no runtime gate on writing system settings, so the check
		// passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE, which
	 * devices without a phone radio report, counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

    /**
     * Starts the refresh spinner. If the menu item does not exist yet, refreshSpinning stays true
     * as a request that onCreateOptionsMenu replays. Once the item's action view is expanded, the
     * request is cleared.
     */
    private void resetRefreshIndicator() {
		refreshSpinning = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
	}

	/**
	 * Collapses the spinner when the menu item exists, and clears any pending spin request either
	 * way.
	 */
	private void clearRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Initial tints for the control bar. applyThemeColor overwrites both before the icons are
	 * drawn.
	 */
	private int shuffleOnColor = -536870913;
	private int shuffleOffColor = -536870913;

	/**
	 * Runs on a background thread to bring the cache service's records for each playlist row into
	 * line with the files on disk and the live playback state. It returns whether anything
	 * changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by the creator before execute. Its fields are read directly from the background
		 * thread.
		 */
		Audio460688 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// When the offline cache is disabled, stillAvailable is false for every row, so
				// every downloaded flag gets cleared.
				boolean offlineActive = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// If the service plays some other playlist, AudioItem.empty() stands in for
					// the current item, so sameTrack is false for every row.
					AudioItem nowPlaying = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					boolean hasUpdates = false;
					// Checking isCancelled on each row lets onStop's cancel(true) end the loop
					// early.
					for (int index = 0; (index < trackCount) && !isCancelled(); index++) {
						AudioItem ai = activity.playlist.getItem(index);
						if (ai != null) {
							String cacheUri = ai.uri;
							boolean sameTrack = ai.isSameAs(nowPlaying);
							if (activity.audioCacheService.hasCacheItem(cacheUri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(cacheUri);
								// A downloaded flag is kept only while the cache is on, the file
								// name is non-empty and the file exists. Otherwise the flag is
								// cleared.
								if (item.downloaded) {
									boolean stillAvailable =
											offlineActive
													&& (activity.audioCacheService != null)
													&& (item.fileName != null) && (item.fileName.length() > 0)
													&& new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (!stillAvailable) {
										activity.audioCacheService.setItemDownloaded(cacheUri, false);
										hasUpdates = true;
									}
								}else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded items become NONE unless the file is still available offline
									boolean stillAvailable =
											offlineActive
													&& (activity.audioCacheService != null)
													&& (item.fileName != null) && (item.fileName.length() > 0)
													&& new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (stillAvailable) {
										activity.audioCacheService.setItemDownloaded(cacheUri, true);
									}else {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									}
									hasUpdates = true;
								}
								CacheItem.CacheState state = item.state;
								// With auto-download on, queued rows that are downloadable and not
								// live streams are queued again.
								if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
									if (ai.isDownloadable() && !ai.type.isLiveStream()) {
										// Force the download to start
										activity.audioCacheService.queueDownload(ai.uri);
									}
								}else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// Orphaned PLAYING or STREAMING states reset to STOPPED
									if (!playingThis || !sameTrack) {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
										hasUpdates = true;
									}
								}
							}
							// The current track's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// it untouched.
							if (playingThis && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
									}
									hasUpdates = true;
								}else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
									hasUpdates = true;
								}
							}
						}
					}
					return hasUpdates;
				}else {
					// Without a connected service only the file checks run, and playback states
					// are left as they are.
					int trackCount = activity.playlist.size();
					boolean hasUpdates = false;
					for (int index = 0; (index < trackCount) && !isCancelled(); index++) {
						AudioItem ai = activity.playlist.getItem(index);
						if (ai != null) {
							String cacheUri = ai.uri;
							if (activity.audioCacheService.hasCacheItem(cacheUri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(cacheUri);
								if (item.downloaded) {
									boolean stillAvailable =
											offlineActive
													&& (activity.audioCacheService != null)
													&& (item.fileName != null) && (item.fileName.length() > 0)
													&& new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (!stillAvailable) {
										activity.audioCacheService.setItemDownloaded(cacheUri, false);
										hasUpdates = true;
									}
								}else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded items become NONE unless the file is still available offline
									boolean stillAvailable =
											offlineActive
													&& (activity.audioCacheService != null)
													&& (item.fileName != null) && (item.fileName.length() > 0)
													&& new File(activity.audioCacheService.getItemPath(item.fileName)).exists();
									if (stillAvailable) {
										activity.audioCacheService.setItemDownloaded(cacheUri, true);
									}else {
										activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
									}
									hasUpdates = true;
								}
							}
						}
					}
					return hasUpdates;
				}
			}
			// Nothing is checked without a playlist or a bound cache service.
			return false;
		}

        @Override
        protected void onPostExecute(Boolean hasUpdates) {
            // A cancelled task changes nothing on screen, and the adapter is notified only when
            // some record changed.
            if (!isCancelled()) {
				if (hasUpdates && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
	private CacheSyncTask cacheSyncTask;

	/**
	 * Null or empty messages are ignored. Otherwise the shared Toast's text is replaced and it is
	 * shown again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * The view is looked up on first use and cached. If the layout has no such view, the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Stops the blink and leaves the current-time text visible. This does nothing while
	 * currentTimeView has not been looked up yet.
	 */
	private void stopTitleBlink() {
		if ((titleBlinkTimer != null) && (currentTimeView != null)) {
			titleBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On each tick, sets the current-time text's visibility from titleBlinkVisible and then flips
	 * the flag, so the text alternates between visible and invisible while the timer runs.
	 */
	private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * The text is stored first, so it is kept for saving even when the view cannot be found.
	 */
	private void setTrackTitle(String statusText) {
		trackTitleText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int id;
	    switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
		return getString(id);
	}

    /**
     * Moves the seek bar and current time to the service's position, then reposts itself every
     * 1000 ms while the service is playing. A pause or stop ends the loop until
     * refreshPlaybackState posts it again. A position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
		}
	};

	/**
	 * Returns "audio_event", made from the lowercased type name.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    private void expandPlaylist() {
		// Passes the manager an empty playlist shell through its static shared slot, along with
		// the four resource-array ids and the JSON file name. The manager fills the playlist,
		// saves it, and reports back with a PLAYLIST_EXPANDED broadcast. The spinner starts here
		// and stops in the receiver.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460688_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Audio460688/playlist_126";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();

		Audio460688_PlaylistManager.setSharedPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460688_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460688_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460688_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460688_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460688_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        // If we are doing an expand we have to take spinner responsibility
        resetRefreshIndicator();
	}

	/**
	 * Attaches the adapter the first time and swaps its playlist afterwards, restores the scroll
	 * position, then handles any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460688));
		}else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        restoreListPosition();

		if ((playlist == null) || (audioService == null)) {
			return;
		}

        // An explicit auto-play track wins over autoPlayPending. It plays only when the service is
        // stopped, or paused on another playlist, and it is consumed even when it does not play.
        if (autoPlayTrack >= 0) {
            boolean sameOne = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameOne)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean sameOne = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameOne)) {
                playTrackAt(0);
            }
        } else {
            // With nothing pending the method returns here, so autoPlayPending is not touched.
            return;
        }
        autoPlayPending = false;
	}

	/**
	 * The saved preference comes first. Because loadShuffleMode defaults to SEQUENTIAL whenever
	 * preferences exist, the fallbacks to the playlist, the service and SEQUENTIAL only apply when
	 * getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

	/**
	 * Same order as getShuffleMode: the saved preference, then the playlist, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

	/**
	 * The stored name is converted with Enum.valueOf, which throws IllegalArgumentException for a
	 * name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Named preferences shared by the mode settings. The list position uses the activity's own
	 * getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
        if (layoutManager == null) {
            return;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int index = prefs.getInt("listIndex", 0);
		layoutManager.scrollToPosition(index);
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is what gets restored. RecyclerView.NO_POSITION, when no row
        // is fully visible, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefEditor = prefs.edit();
        if (prefEditor == null) {
            return;
        }

        prefEditor.putInt("listIndex", index);

        // Player state and current index are saved too, but only when a playlist exists. commit
        // writes synchronously, so the values are on disk before the activity stops.
        if (playlist != null) {
			prefEditor.putString("playerState", playlist.playerState.name());
			prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        prefEditor.commit();
    }

    private void savePlaylistState() {
		// The playlist travels through the manager's static shared slot, and the SAVE intent
		// carries only the file name to write.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.action.SAVE", null,
				this, Audio460688_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460688_playlist.json");

		Audio460688_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the control bar from AudioService broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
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
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the now-playing text and the pause button, and resets the seek
                // bar and time to zero before the new track starts.
                case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // refreshPlaybackState rereads duration and position and restarts the
                    // one-second seek-bar loop.
                    refreshPlaybackState();
					updatePlayPauseButtons(true);
					stopTitleBlink();
                    break;

                // Paused shows the play button and starts blinking the current time.
                case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinkTimer != null) {
						titleBlinkTimer.start();
					}
                    break;

                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// A stopped track clears the title, except when it already shows the no_track
					// placeholder.
					if ((trackTitleText != null) && !trackTitleText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
                    break;
                }
				// Every state change redraws the list so row icons follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
            }else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // incoming text blanks the title unless it already shows the placeholder.
                String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}else if (audioService != null) {
					if ((audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (trackTitleText != null) && !trackTitleText.equals(getString(R.string.no_track))) {
						text = "";
					}
                }
				setTrackTitle(text);
            } else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a broadcast without a message leaves it
                // as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
            }
            }
	}
	/**
	 * Connection to AudioService. On connect, the playlists are reconciled and any pending
	 * auto-play runs, because the playlist may have been ready before the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef holds the service, so the activity
			// can call its methods directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinkTimer != null) {
					titleBlinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist nowPlaying = audioService.getPlaylist();
                    // A service with no tracks is given this playlist without auto-play.
                    if ((nowPlaying == null) || (nowPlaying.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(nowPlaying)) {
						playlist = nowPlaying;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.setPlaylist(nowPlaying);
						}
                    }

                    // Mirrors refreshPlaylistView. An explicit track plays only when the service
                    // is stopped or paused on another playlist, while autoPlayPending starts track
                    // 0 without that check.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
	 * Connection to AudioCacheService. On connect it switches to the shared cache file, merges in
	 * and deletes this activity's own cache file, and then starts a CacheSyncTask that the onStop
	 * path cancels.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460688_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460688.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistTask = null;
		}
	};

	/**
	 * Handles the manager's results. LOADED and EXPANDED install the shared playlist and redraw,
	 * NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // against the previous playlist.
                boolean shouldSync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// This local name hides the field, so the field is reached through
				// Audio460688.this.
				Playlist playlist = Audio460688_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
                    Audio460688.this.playlist = playlist;
					// The saved preference modes replace whatever modes the loaded JSON carried.
					Audio460688.this.playlist.repeatMode = repeatMode;
					Audio460688.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio460688.this.playlist);

                    // Update views
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Re-cache the playlist after load
                    savePlaylistState();
                    if (shouldSync) {
						audioService.setPlaylist(Audio460688.this.playlist);
						audioService.startPosition = 0;
					}
                    refreshPlaybackState();

					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinkTimer != null) {
							titleBlinkTimer.start();
						}
					}
                }
            }else if ("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it from the resources
				expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio460688_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
                    Audio460688.this.playlist = playlist;
					Audio460688.this.playlist.repeatMode = repeatMode;
					Audio460688.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio460688.this.playlist);

                    // Update views
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldSync) {
						audioService.setPlaylist(Audio460688.this.playlist);
						audioService.startPosition = 0;
					}
                }

				// The spinner is cleared after any expansion result, even when the shared slot was
				// empty.
				clearRefreshIndicator();
            } else if ("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
                    // does not know. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        clearRefreshIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	// Hands a freshly loaded or expanded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. If the service holds a different
		// playlist, unrelated under isSamePlaylist, that playlist is left untouched.
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.prepare();
			// The field has already been set to newPlaylist by both callers. When the service's
			// copy does not match it, the track index is carried over before the new copy replaces
			// it.
			if (!oldPlaylist.matches(playlist)) {
				if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The old index is kept only if it still points at the service's current item.
				// Otherwise the item is searched for in the new list, first as an item and then by
				// URI, and the search can end at -1.
				int trackIndex = oldPlaylist.getCurrentIndex();
				if ((trackIndex == -1)
						|| !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						trackIndex = newPlaylist.indexOf(trackItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(trackItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				// An index that is missing or out of range leaves the new playlist's current index
				// unchanged.
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The player state is copied so the list rows keep showing the real state after the
			// swap.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF uses the plain repeat icon in the off tint. ONE_TRACK uses the repeat-one icon in
		// the on tint. ALL_TRACKS uses the plain icon in the on tint.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				indicator.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon and saves it under
	 * "REPEAT_MODE". A null or empty message, as the menu items pass, shows no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL, and any unknown mode, sets the shuffle icon with the off tint. SHUFFLE only
	 * changes the tint and keeps whatever image is set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			default:
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
				break;
			}
        }
	}

	/**
	 * Shuffles the local playlist when turning shuffle on. The service's playlist is shuffled
	 * separately only when its order differs from the local one, so a shared or identically
	 * ordered playlist is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist nowPlaying = (audioService != null)
				? audioService.getPlaylist()
				: null;
		if (nowPlaying != null) {
			nowPlaying.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !nowPlaying.hasSameOrder(playlist)) {
					nowPlaying.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Saved under "PLAYLIST_MODE", the key loadShuffleMode reads.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
            showToast(message);
		}
	}

	/**
	 * Looks up the seek bar again on each call because onStop nulls it. Without a seek bar in the
	 * layout nothing else is updated.
	 */
	private void refreshPlaybackState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service is missing or playing something else, the controls are reset: seek bar
        // disabled at 0, times at "0:00", title at no_track, play button shown, blink stopped.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
			updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
		}else {
            seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when there is no title view yet or
				// the title shows no_track, so a title set by a broadcast, such as an error, is
				// kept.
				if ((trackTitleView == null) || (trackTitleText == null) || (trackTitleText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
                int trackPosition = audioService.getCurrentPosition();
                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second update loop, which seekBarUpdater keeps going while
                    // the service plays.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
			}else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service plays this playlist.
					// Progress set by code also fires this callback, but with fromUser false.
					if (fromUser) {
						if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
							setCurrentTimeText(TimeFormatter.format(progress));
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
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean active = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			}else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			}else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColor(int color) {
		// -1 takes the toolbar theme's text color. When the theme has no toolbar attribute,
		// shuffleOnColor keeps its previous value.
		if (color == -1) {
			int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbar != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar));
				shuffleOnColor = color;
			}
		}else {
			shuffleOnColor = color;
		}
		// The off tint starts as the on tint and becomes the theme's secondary variant when a
		// toolbar theme exists.
		shuffleOffColor = shuffleOnColor;

		int toolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbar != 0) {
			shuffleOffColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar), shuffleOnColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(shuffleOnColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(shuffleOnColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start with the off tint. updateShuffleIcon and
		// updateRepeatIcon retint them when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(shuffleOnColor);
		}
	}

	private void setAsSound(int trackIndex, int toneType) {
		// The checks run in this order: external storage mounted, playlist present, valid row, not
		// a live stream, and telephony for ringtones. Each failure shows a toast, and only after
		// all pass is SetRingtoneService started.
		if (!isExternalStorageMounted()) {
			String noStorage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType));
			Toast.makeText(this, noStorage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}else if (selectedItem.type.isLiveStream()) {
			String unsupported = getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType));
			Toast.makeText(this, unsupported, Toast.LENGTH_LONG).show();
		} else if (!hasTelephony() && (toneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }else {
			// The service receives the item, the playlist folder it is stored under, and the
			// RingtoneManager type.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", selectedItem);
			intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", toneType);
            startService(intent);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // The title comes first, followed by the non-empty album, artist and year in parentheses,
        // joined by commas. A remote item then adds a space and its URI.
        String result = "";
        if (item != null) {
            String title = item.title;
			if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

				result = title;
				// For example, title "Intro" with only artist "Band" gives "Intro (Band)". With
				// nothing but a title, the result stays "Intro".
				if (hasAlbum || hasArtist || hasYear) {
					result = title + " (";
                    if (hasAlbum) {
                        result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
					}
					result += ")";
				}

                boolean needsSpace = result.length() > 0;
                if (item.isRemote()) {
                    if (needsSpace) {
                        result += " ";
                    }
                    result += item.uri;
                }
			} else {
				// An untitled item is described by its URI alone, or by an empty string when that
				// is empty too.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					result = item.uri;
				}
            }
        }
        // The result is always wrapped in the listening_to format, so even a null item yields that
        // string with an empty argument.
        return getString(R.string.listening_to, new Object[] {result});
    }

	private void playTrackAt(int trackIndex) {
        // The local playlist's current index moves even if playback cannot start because the
        // adapter or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selected = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((selected == null) || (audioService == null)) {
			return;
		}

		// The service is given this playlist and asked to play the chosen index from position zero
		// with auto-play off.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent start = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		start.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
		startService(start);

		// Clear the title view reference so the service status is shown again
		trackTitleView = null;

		// Without a bound service, the same intent is used to bind, and onServiceConnected
		// refreshes the controls. Otherwise they are refreshed at once.
		if (!serviceBound) {
            serviceBinding = true;
			bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}else {
			refreshPlaybackState();
		}
	}

    /**
     * Clears the pending-fetch state immediately, then on the handler removes the progress dialog
     * and fills the track-info fields before showing the dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        String eolToken = System.getProperty("line.separator");
                        // A stream's song title is added below the track title after a blank line.
                        // An empty song title leaves only the track title.
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + eolToken + eolToken + info.getSongTitle()
                                : item.title;
						// The stream block holds the online status line followed by the current
						// and unique listeners, the peak and maximum listeners, and the bitrate,
						// one per line. A non-zero status counts as online.
						trackInfoShoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ eolToken
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ eolToken
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ eolToken
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ eolToken
								+ getString(R.string.metadata_bitrate, info.bitrate);
                    }else {
                        trackInfoTitle = item.title;
						trackInfoShoutcast = "";
                    }
                    // Album, artist and year are always blank here, so those dialog sections are
                    // hidden. The description comes from the playlist item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DLG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml. Any other URI counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * The dialog's contents, held in fields so onSaveInstanceState can keep them across recreation
	 * and onPrepareDialog can refill the view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean trackInfoShowing;
	private View trackInfoView;

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state counts as
	 * unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}

	/**
	 * Asks the manager to load the saved JSON if it is no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460688.PlaylistManager.action.LOAD", null,
				this, Audio460688_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460688_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Records the request first. If storage permission is already granted the sound is set now and
	 * the request is cleared. If a rationale is due, a confirm dialog asks first. Otherwise the
	 * permission is requested at once with the sound type as the request code.
	 */
	private void requestStoragePermissionForSound(int apiType, int trackIndex) {
        pendingSoundType = apiType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingSoundType) {
			case RT_RINGTONE:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case RT_NOTIFICATION:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case RT_ALARM:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
            pendingTrackIndex = -1;
        }else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// OK requests the permission and leaves the pending fields for
							// onRequestPermissionsResult. The negative button and any other choice
							// drop the request.
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460688.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								break;

							default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
						public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
					});
		}else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingSoundType);
		}
    }

    /**
     * Records the request and, after confirmation, opens the system write-settings page for this
     * package. onActivityResult picks the request up again with REQUEST_WRITE_SETTINGS, and
     * declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int apiType, int trackIndex) {
        pendingSoundType = apiType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                        case Dialog.BUTTON_NEGATIVE:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
				});
	}

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener);

        AlertDialog dlg = builder.create();
		dlg.show();
	}
}
