/*
 * Runs a music player screen. It shows a track list in a RecyclerView, sends play, pause, stop,
 * seek and skip requests to a bound AudioService as start-service intents, and copies that
 * service's state back into the seek bar, time labels, title and play/pause buttons. The playlist
 * is built either straight from resource arrays or, when those arrays are expandable, by a
 * playlist manager service that loads, expands and saves it and replies through local broadcasts.
 * A second bound service runs the download cache, which a background task checks against the files
 * on disk when that service connects. Services are bound and receivers registered in onStart and
 * released in onStop, and most controls act on playback only while the service holds this screen's
 * own playlist.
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
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * the adapter created in refreshPlaylistView reports row taps and long presses back to this
 * activity.
 */
public class Audio460597 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one ad gate; shouldShowAds asks it each
	 * time.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	private int backgroundColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; unbinding in onStop follows serviceBound and
     * bindRequested instead.
     */
    private boolean cacheBound;

	//Broadcasters
	private LocalBroadcastManager broadcastManager;

	//Services
	private CacheUpdateTask cacheUpdateTask;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; most methods check it for
     * null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, cache menu actions fall back to
     * start-service intents.
     */
    private AudioCacheService cacheService;

	private View trackInfoView;
	/**
	 * Content of the track-info dialog (id 2), kept in fields so onPrepareDialog can fill the view
	 * and onSaveInstanceState can carry it across recreation; trackInfoScrollY restores the
	 * description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched behind the progress dialog (id 3); it is saved as
	 * GettingTrackInfo so a recreated screen can restart the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch, kept so that cancelling the progress dialog or destroying the screen
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned null; volatile so a write made on
	 * another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays need the playlist manager to build the list; it controls
	 * loading in onCreate and onRestart, saving in onStop and whether the refresh menu item
	 * exists.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start track 0 once both a playlist and the service are available;
	 * refreshPlaylistView and onServiceConnected consume it.
	 */
	private boolean pendingAutoPlay;
	private boolean retaining;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation was requested before the menu existed, so onCreateOptionsMenu
	 * can start it; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshing;
	/**
	 * Keeps the refresh menu item in the options menu; only expandable playlists get one.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should be visible; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 until onCreate resolves the app theme; used for the app-name fallback in share text.
	 */
	int themeId = -1;

	private Playlist playlist;
    private PlaylistLoader playlistLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int pendingRingtoneType = -1;  //1 = ringtone, 2 = notification, 3 = alarm
	/**
	 * Track index waiting for the sound-setting flow, -1 when none. It is set together with
	 * pendingRingtoneType and cleared together with it once the sound is set, the permission is
	 * refused or the dialog is dismissed.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message updates the toast already on screen instead
	 * of queueing a second one.
	 */
	private Toast toast = null;
	private TextView titleView;
	/**
	 * Icon and text tints; these defaults hold until applyThemeColors derives the real colours
	 * from the toolbar theme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true when the playback service connects. bindRequested is set as soon as
	 * bindService is called, so onStart and playTrack do not bind twice, and onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Menu feature switches. All start true and nothing in this class changes them, so every
	 * option is offered.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;
	/**
	 * Blink phase of the elapsed-time label; flipped on each BlinkTimer tick.
	 */
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * On each tick, shows or hides the elapsed-time label and flips the phase. It runs while
     * playback is paused and is stopped when playback plays, stops or prepares.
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
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo and the dialog code run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays, moving the seek bar and elapsed label to the
     * current position and reposting itself through the seek bar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        if (audioService != null && seekBar != null) {
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
                }

            // The chain ends on the first tick that finds playback stopped or paused;
            // updateControls starts it again.
            if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * Rotation of the default display read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
	 * a fresh start, so recreation does not replay it, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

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
		return getString(R.string.Audio460597_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared gate, with the tag "none", whether ads may be shown here.
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// Puts the banner back into the content ad container after the base class reload.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Lowercases the type name and appends a suffix: "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	//**************************************************************************
	//Animation methods
	//**************************************************************************
	private void startRefreshAnimation() {
		// When the item exists, expanding its action view shows progress at once and the flag set
		// below ends false, so a later menu rebuild does not start the animation a second time.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		// otherwise, we're inflating the menu and will start the rotation when we inflate it
		refreshing = (refreshItem == null);
	}

	/**
	 * Collapses the action view and clears the pending flag, so a menu inflated afterwards does
	 * not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}

	/**
	 * Looks up the seek bar again and rebuilds the whole control strip from the service. With no
	 * service, or while the service holds another playlist, everything resets to zero with the
	 * no-track title. Otherwise the bar range, title, both times and play/pause buttons follow the
	 * service, and the one-second updater restarts while playing.
	 */
	private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // onStop clears the seek bar field and the layout may lack the controls; with no bar,
        // nothing else is updated.
        if (seekBar == null) return;
		if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
			updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Every row is rebound so the list reflects the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Duration and position are read only once the service reports prepared; before that the
        // bar stays at 0 with its previous range.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when no view is cached, no text was set or
            // it still shows the no-track string, so a message set by a broadcast is not
            // overwritten on each call. playTrack clears titleView to force a refresh here.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 from the service means no position is available, shown as 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

		// The listener is replaced on each call. A user drag seeks the service only while it plays
		// this playlist, and the elapsed label follows the drag either way; progress set by code
		// is ignored because fromUser is false.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(position);
					}
					setCurrentTime(TimeFormatter.format(position));
				}
			}
		});

        // updatePlayButtons also checks again that the service holds this playlist before showing
        // pause.
        updatePlayButtons(audioService.isPlaying());
    }

	/**
	 * Publishes the playlist through the manager's static slot before sending SAVE, because the
	 * intent carries only the file name; the manager replies with a PLAYLIST_SAVED broadcast.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.SAVE", null, this, Audio460597_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460597_playlist.json");
		Audio460597_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resource arrays. An empty list
	 * with this screen's name, current modes and owner class goes into the static slot, and the
	 * array ids, file name and save-after-expanding flag go into the intent. The animation runs
	 * until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void requestExpandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio460597_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio460597/playlist_41";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio460597_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460597_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460597_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460597_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460597_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460597_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * maxAge is in milliseconds; callers pass 86400000 (24 hours) or 0. The manager replies with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts an expansion.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.action.LOAD", null, this, Audio460597_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460597_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Besides stopping the timer, forces the label visible so it is not left hidden partway
     * through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and elapsed label at zero, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

	//**************************************************************************
	//Action Handlers
	//**************************************************************************
	@Override
	public void onClick(View view) {
		// Handles the control buttons by view id. Play, pause and stop send the service its own
		// action strings as start-service intents and do nothing until the service is bound.
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// The service is given this screen's playlist before playing, so pressing play
				// switches it away from any other list, and its startPosition is reset to 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when no playlist has loaded yet.
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio460597_activity_title);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
            // When the service is playing this list, it moves to the other track itself. Otherwise
            // only the local cursor moves and the list is redrawn, so the next play starts from
            // the new row.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null){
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
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
			// Toggles between the two shuffle modes; any mode other than SEQUENTIAL turns shuffle
			// off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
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

	/**
	 * Moves the playlist cursor to trackIndex. When the adapter has an item there and the service
	 * exists, it gives the service this playlist with autoplay off and sends PLAY for that index.
	 * Clearing titleView makes updateControls take the new track's title. An unbound service is
	 * bound with the same PLAY intent and onServiceConnected then refreshes the controls; a bound
	 * one is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Relies on onCreate having created recyclerView.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		getEventName();
		getString(R.string.Audio460597_activity_title);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when hasTelephony reports a phone radio.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(menuItem);
		Intent intent;
		AudioItem item;
		switch (menuItem.getGroupId()) {
			case 1:
				// The settings-writing permission is checked first; without it a confirmation
				// dialog sends the user to the system settings page, and onActivityResult resumes
				// with the stored type and index.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			case 4:
				// The share text comes from buildNowPlayingText, with the app name as fallback;
				// nothing is launched when the playlist or item is missing.
				if (showShareOption) {
					intent = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							String text = buildNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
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
				return true;
			case 6:
				// Stores the item and opens the progress dialog; onPrepareDialog for id 3 then
				// starts the metadata fetch.
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
				return true;
			// Download then play, only for downloadable items that are not live streams. A PLAY
			// intent for this track, carrying the playlist id, manager prefix, title and a pending
			// LOAD intent for the saved playlist, is wrapped in a PendingIntent and handed to the
			// cache download, directly or through a DOWNLOAD intent when the cache service is not
			// bound.
			case 11:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// Fresh request codes keep each PendingIntent distinct. With equal
							// request codes and equal intents, since extras are not compared,
							// Android would return the existing PendingIntent, and a later
							// download would reuse an earlier track's extras.
							int requestId = IdGenerator.next();
							Playlist list = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
							if (list != null) {
								playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", list.playlistId);
							}
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460597_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
							}
							Intent loadIntent = Audio460597_PlaylistManager.createLoadIntent(this, "Audio460597_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getString(R.string.Audio460597_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;
			// Queues a download without autoplay, under the same downloadable and not-live rule.
			case 12:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(item.uri);
							} else {
								intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; no intent is sent in its place.
			case 13:
				if (playlist != null && cacheService != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				return true;
			// Both groups play the track.
			case 14:
			case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio460597_activity_title);
                return true;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			// For the current track, rewinds playback and sets the cached item size to 0. For
			// other tracks only the size is reset, which needs the cache service. The list is
			// redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCache(item.uri);
						} else {
							intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Formats an item for sharing: the title, then its non-empty album, artist and year in
	 * parentheses joined by commas, then the uri for remote items. An item without a title gives
	 * only its uri. Example: title Song, album A, artist B and no year give "Song (A, B)". The
	 * result always passes through the listening_to format string, so even a null item returns
	 * text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					nowPlayingText += nowPlayingText.length() > 0 ? " " : "";
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460597_activity_title);

		// The control strip is inflated from a stub, and the stub is hidden when inflation yields
		// no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks keep play and pause views already cached by updatePlayButtons; the other
		// buttons are only connected to this listener, not kept.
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

		// Set up RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not change its own size; the
		// adapter is attached later in refreshPlaylistView.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}

		boolean restoringTrackInfo = false;
		// Restores the dialog, status and refresh state written by onSaveInstanceState; a pending
		// GettingTrackInfo item or a visible info dialog marks track info as being restored.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Showing the restored status text puts the last title or error back before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no second request is made; only the expandable flag, on a fresh start, and the
		// refresh animation are set.
		if (!Audio460597_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio460597_track_types,
					R.array.Audio460597_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Loads the saved playlist with the 24-hour limit; while track info is shown or
				// being restored, 0 is passed instead.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list comes straight from the resource arrays, with the saved
				// shuffle and repeat modes, and is shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio460597/playlist_41";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Audio460597_track_files,
						R.array.Audio460597_track_titles,
						R.array.Audio460597_track_descriptions,
						R.array.Audio460597_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460597_track_types,
						R.array.Audio460597_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio460597_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//load ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means the colours are derived from the toolbar theme attribute.
		applyThemeColors(-1);
	}

	// ***********************************
	// Activity methods
	// ***********************************
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested prevents a second bind when playTrack already bound the playback service;
		// the cache service is bound only here.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Playback service broadcasts for state, now-playing text, position, track change and
			// errors, all handled by AudioServiceReceiver.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Results from this screen's playlist manager: loaded, not loaded, saved, expanded and
		// error.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio460597_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio460597_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // A bind that was only requested also needs unbinding, since bindService was already
        // called; both flags are then cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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
        // setTrackTitle, updateControls and resetProgress find these views again on next use.
        titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//Track Info dialog
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

		//Progress
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);


		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuItem) {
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

			// If we should be refreshing, start the animation now.
			if (refreshing) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				int shuffleItemId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(shuffleItemId);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
				// off entry.
				int repeatItemId = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = true;
		Intent shareIntent;
		switch (menuItem.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else result = false;
				break;
			// Saves the list position first so the expanded list can scroll back to it.
			case R.id.refresh:
				saveListPosition();
				requestExpandPlaylist();
				getEventName();
				getString(R.string.Audio460597_activity_title);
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
			// Share text comes from the service's now-playing text plus a remote uri when the
			// service is prepared, otherwise from the playlist's current item, otherwise from the
			// app name.
			case R.id.share:
				shareIntent = null;
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						shareText += shareText.length() > 0 ? " " : "";
						shareText += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Fills the info fields from a stream metadata result and swaps the progress dialog for the
	 * info dialog on the handler's thread, since the callback may come from a background task.
	 * With a song title, the title is the item title, a blank line and the song title; the
	 * Shoutcast block lists status, listeners, peak, maximum and bitrate on separate lines.
	 * Artist, album and year are cleared.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// The instance returned by TrackMetadata.empty(), compared by reference, is
					// treated like null.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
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
	 * Sequential sets the shuffle icon in the accent tint; shuffle keeps the current drawable and
	 * tints it with the primary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) return;
		int tint;
		switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = accentColor;
				break;
			case SHUFFLE:
				tint = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each on
	 * SHUFFLE. The service's list is shuffled only when its order differs from the local one, so a
	 * list shared with this screen is not shuffled twice. The mode is stored under PLAYLIST_MODE
	 * with a synchronous commit, and a toast appears only for a non-empty message; menu selections
	 * pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffling = true;
				if (playlist != null) {
					needsShuffling = !serviceList.hasSameOrder(playlist);
				}
				if (needsShuffling) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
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
	 * OFF uses the plain repeat icon in the accent tint; ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button == null) return;
		int tint;
		switch(mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = accentColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = primaryColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = primaryColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the icon, stores it under
	 * REPEAT_MODE and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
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
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back or an outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service is playing this
	 * screen's playlist.
	 */
	private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null value other than lastBadHtml, the uri of the stream whose last fetch
	 * failed; used so such a stream is not fetched again straight away.
	 */
	private boolean isNewHtml(String html) {
		return html != null && html.equals(lastBadHtml) == false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// set title
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title falls back to the no-title string instead of being hidden.
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					title.setText(text);
				}
				// set artist
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artist != null) artist.setVisibility(View.GONE);
					}
				}
				// set album
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}
				}
				// set year
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (year != null) year.setVisibility(View.GONE);
					}
				}
				// set Shoutcast info
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}
				}
				// set description
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog lays out its content;
								// scrolling before layout would be limited by content not yet
								// measured.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {  // get track information
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream is fetched only if its uri did not just fail; otherwise the dialog
				// opens with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								// remember a stream whose status page could not be read
								if (metadata == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					// Fills the dialog from the file's tags, preferring the tag title to the item
					// title, then replaces the progress dialog with the info dialog.
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							final String title = metadata.getSongTitle();
							final String artist = metadata.artist;
							final String album = metadata.album;
							final String year = metadata.year;
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset tracks are read through an asset file descriptor; other tracks that
					// are not live are read by uri through RemoteInfoTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							// Asset paths are relative to the playlist folder: folder "music" and
							// uri "a.mp3" open "music/a.mp3". Before the playlist has loaded, as
							// after recreation, the folder this screen's playlist uses is taken.
							String folder = playlist != null ? playlist.folder : "Audio460597/playlist_41";
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item, as after recreation with nothing pending, the empty progress
				// dialog is removed; the removal is posted so it runs after this preparation
				// finishes.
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
  
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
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
			case 3: {  // get track information
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog =  super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
  

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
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


	// **************************************
	// Local methods
	// **************************************
	@Override
	protected final void applyColors(int backgroundColor, int themeId) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColors(themeId);
	}

	/**
	 * With -1, the primary colour becomes the text colour of the toolbar theme when that attribute
	 * is set; any other argument is used as the colour value itself. The accent is the toolbar
	 * theme's secondary colour, with the primary as fallback. Transport buttons, title and times
	 * take the primary colour, the shuffle and repeat indicators the accent.
	 */
	private void applyThemeColors(int themeId) {
		if (themeId == -1) {
			int themeIdAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeIdAttr != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIdAttr));
			}
		} else {
			primaryColor = themeId;
		}
        accentColor = primaryColor;
		int accentIdAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (accentIdAttr != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentIdAttr), primaryColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

	}

	/**
	 * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 there is no runtime check for writing system settings, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the request, then makes sure external storage may be written. Without that permission
	 * it asks for it, first showing a rationale when the system says one is due, and uses the menu
	 * type 1 to 3 as request code so onRequestPermissionsResult can finish the job. With it, the
	 * menu type becomes the sound type setSound expects, 1 to 1, 2 to 2 and 3 to 4, and the
	 * pending request is cleared.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored type as request code, since this
										// listener runs later.
										ActivityCompat.requestPermissions(Audio460597.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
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
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		switch (type) {
			case 1:
				setSound(pendingTrackIndex, 1);
				break;
			case 2:
				setSound(pendingTrackIndex, 2);
				break;
			case 3:
				setSound(pendingTrackIndex, 4);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request and, after confirmation, opens the system page for this package's
	 * write-settings permission with request code 50; declining or cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
								startActivityForResult(intent, 50);
								break;
							}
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
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream and, for a ringtone, that the device has telephony; each
	 * failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type 1, 2 or 4.
	 */
	private void setSound(int trackIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && soundType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Only 1, 2 and 4 are accepted and anything else throws; callers map the alarm menu type 3 to
	 * 4 first.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 1);
				} 
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 2);
				} 
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 4);
				} 
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Attaches the adapter on first use, or gives it the new playlist, and scrolls back to the
	 * saved row. With a playlist and a service, a waiting autoplay runs only if the service is
	 * stopped, or paused on a different playlist, so a track already playing or paused here is not
	 * interrupted; the request is used up either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460597));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				 playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			pendingAutoPlay = false;
		} else if (pendingAutoPlay) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The saved preference wins; the playlist, the service and SEQUENTIAL are fallbacks used only
	 * when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	/**
	 * Defaults to SEQUENTIAL when nothing is stored; setShuffleMode stores the enum constant's
	 * name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Mode preferences live in a named file, separate from the activity's own preferences that
	 * hold the list position.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Scrolls to the row stored under listIndex, or to the top when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;
		int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		int listIndex = completelyVisiblePosition != RecyclerView.NO_POSITION ? completelyVisiblePosition : 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * True only when the cache service is bound and the file at the path it gives for this name
	 * exists.
	 */
	private boolean isCacheFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	//*******************************************************
	//Broadcast Receivers
	//*******************************************************
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        //The following exit conditions prevent state updates due to other players
	        if (!isPlayingCurrentPlaylist()) return;
	        if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
	            String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// Stopped resets progress and blanks a real title; Playing refreshes everything,
				// which restarts the position updater; Preparing shows the new track's text with
				// zero progress; Paused starts the elapsed-time blink. Each state change ends with
				// the list redraw below.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
                        updateControls();
						updatePlayButtons(true);
                        stopBlinking();
						break;
					case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
                        stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayButtons(false);
                        startBlinking();
						break;
					default:
						break;
				}
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
	            }
	        } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String text = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while stopped, a new text blanks a real
                // title instead of showing it.
                if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && 
                        statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                    text = "";
                }
				setTrackTitle(text);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
	            // An error message replaces the title until the next title update.
	            String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Handles the manager's results: a loaded or expanded list replaces the local one, keeps the
	 * user's modes, is passed to the service and shown; a failed load starts an expansion; an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
            Playlist loadedPlaylist;
			if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, because it compares the
                // service's list with the list shown until now; it is also true when the service
                // has no list.
                boolean resetPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap so the saved preferences decide them, not the
				// loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio460597_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlayerPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved again at once; the expansion request already asked
					// for saving through SAVE_AFTER_EXPANDING.
					requestPlaylistSave();
					if (resetPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// Restarts the paused blink, which the control refresh above does not start.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestExpandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio460597_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlayerPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (resetPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460597.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String statusValue = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
			    if (statusValue != null) {
			        PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
			        switch(status) {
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
	 * Hands the new playlist to the service while keeping its place. A service list that does not
	 * match and is not the same playlist is left alone; a matching list, or none, is replaced
	 * without an index search. For the same playlist, the index comes from the service's list if
	 * its item there is the one playing, else the playing item is looked up in the new list, and a
	 * valid index becomes the new list's current track.
	 */
	private void updatePlayerPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.prepare();
			if (!currentPlaylist.matches(playlist)) {
				if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = currentPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						// Looks up by item first, then by uri. Example: if the playing item was at
						// index 5 in the old list and sits at 3 in the new one, the lookup yields
						// 3.
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The service's playback state is copied onto the new list before it is handed over.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Checks the cache record of every playlist item against the files on disk and against
	 * playback state, off the main thread; activity must be set before execute. It returns whether
	 * any record changed so onPostExecute can redraw the list, and the loops stop early once
	 * onStop cancels the task.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio460597 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean updated = false;
			if (list != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the playback service bound, the current track's play state is also written.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(current);
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem itemData = activity.cacheService.getCacheItem(uri);
								if (itemData.downloaded) {
									// A record marked downloaded is unmarked when caching is off
									// or its file is missing.
									if (!(cacheEnabled && activity.isCacheFilePresent(itemData.fileName))) {
										activity.cacheService.setItemDownloaded(uri, false);
										updated = true;
									}
								} else if (itemData.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCacheFilePresent(itemData.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = itemData.state;
								// Queued items are submitted again when auto-download is on; a
								// PLAYING or STREAMING mark on any track other than the one
								// playing here becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The playing track is marked STREAMING or PLAYING and a paused one
							// PAUSED; a current track that is neither is left as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					// Without the playback service, only the downloaded flags are checked.
					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasCacheItem(uri)) {
								CacheItem itemData = activity.cacheService.getCacheItem(uri);
								if (itemData.downloaded) {
									if (cacheEnabled && activity.isCacheFilePresent(itemData.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(uri, false);
								} else {
									if (itemData.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCacheFilePresent(itemData.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			boolean updated = !isCancelled() && ((Boolean)result).booleanValue();
			if (updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    private boolean isPlayingCurrentPlaylist() {
        // False before binding or before a playlist exists; otherwise asks the local playlist
        // whether the service holds the same one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText even when no title view exists, so it can be saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and reconciles
     * playlists: a service without tracks takes this screen's list, while a service already
     * holding this playlist lends its instance, so screen and service share one object. A waiting
     * AutoPlayTrack runs only when the service is stopped or paused on another list,
     * pendingAutoPlay plays track 0 directly, and the mode icons are refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    if (samePlaylist) {
                        // Sharing the service's instance keeps the current index and order
                        // identical in both.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is given the two cache file names through switchCache
     * and mergeAndDelete, and only then is the check task started, so the task reads the records
     * after those calls. onStop cancels the task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460597_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio460597.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
}
