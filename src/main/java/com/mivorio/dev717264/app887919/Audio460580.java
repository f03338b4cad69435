/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService, and mirrors
 * the player state in a control strip with play/pause, previous/next, seek bar, time texts, and
 * shuffle and repeat indicators. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop undoes all of it, so every service call is guarded
 * by a null check on the bound reference. The playlist is either built at once from string-array
 * resources or loaded or expanded by the Audio460580_PlaylistManager service, whose broadcasts
 * replace the playlist field and hand it to the player. Shuffle and repeat modes are stored in
 * shared preferences and pushed into both the activity's and the service's playlist. A per-track
 * context menu fetches track info on background tasks, sets ringtones after permission checks,
 * shares, and sends cache commands, while CacheSyncTask reconciles cache entries with files and
 * playback once the cache service connects.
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.Playlist.AdvanceReason;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio460580 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean sIsFirstRun = true;
	/**
	 * Static, so every instance of this screen asks the same gate object when shouldShowAds runs.
	 */
	private static MivorioActivity.AdGate sMivorioHelper = new MivorioActivity.AdGate();

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog:
	 * GETTING_TRACK_INFO is the indeterminate progress dialog shown while metadata is fetched, and
	 * SHOW_TRACK_INFO is the dialog that displays the result.
	 */
	private static final int GETTING_TRACK_INFO = 3;
	private static final int SHOW_TRACK_INFO = 2;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each put must use the
	 * same key as its matching get, or the value comes back as null, false or 0 after recreation.
	 */
	private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVE_STATUS_TEXT = "StatusText";
	private static final String SAVE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * REPEAT_MODE and PLAYLIST_MODE are stored in the shared file returned by getPrefs, while
	 * PLAYLIST_INDEX, PLAYER_STATE and CURRENT_TRACK go into the activity-private file returned by
	 * getPreferences.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	private int backgroundColor;
	private String currentTrackTitle;
	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; it is null until the
	 * bind completes, so every caller checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started when the cache service connects and cancelled in onStop, so a background pass never
	 * outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated each time the SHOW_TRACK_INFO dialog is created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what the track info dialog displays; keeping them in fields and in the
	 * saved bundle lets onPrepareDialog refill a re-shown dialog after recreation without fetching
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched: set before showDialog(GETTING_TRACK_INFO) and cleared
	 * when the fetch ends or is cancelled; it is saved as a parcelable, so a restored activity
	 * restarts the fetch when the dialog is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it is written from a track info callback and read on the main thread;
	 * hasNewHtml compares a stream URL with it, so a stream whose metadata came back empty is not
	 * queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist resources need expanding by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistView or onServiceConnected to start track 0; both clear it once the
	 * service and playlist are available.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action view; it is null until the options menu is built, or when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu sees it and starts the spinner then.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the theme id has not been read yet; onCreate fills it from AppTheme.
	 */
	int themeId = -1;
	/**
	 * -1 in both means no ringtone request is waiting; they carry the request across the rationale
	 * dialog, the system settings screen and the runtime permission callback, and every path that
	 * finishes or abandons it resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected and refreshPlaylistView first has both service and playlist consumes it
	 * and resets it, so it fires once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; get() can return null, which is why
			// the later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A connection to a service that is already paused on this playlist must show the
			// blinking time, since no STATE_CHANGED broadcast will arrive to start it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
			{
				startTimeBlink();
			}

			// Adopt the service's playlist if it is the one shown here, otherwise hand ours over
			if (playlist != null && audioService != null)
			{
				// A non-empty service playlist that is the same playlist as ours replaces the
				// activity's instance, so both share one object with its index and state; a null
				// or empty one receives ours instead; a different non-empty one is left alone so
				// its playback is not disturbed.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay runs only when the service is stopped, or paused on another playlist,
				// so returning to a screen that is already playing this list does not restart the
				// track; the request is dropped either way.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
			// to the playlist or service just set up.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Switches the service to the shared cache file, hands it the screen-specific file
			// through mergeAndDelete, and only then starts CacheSyncTask, so the sync reads the
			// cache after that call.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460580_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460580.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Also dropped on disconnect so no loader tied to the lost cache service is kept.
			playlistLoader = null;
		}
	};

	// toggles the current time display while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeText != null)
			{
				if (timeBlinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
	 * ends the loop without an explicit cancel; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int progress = audioService.getCurrentPosition();
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * If the menu item exists the spinner starts at once; otherwise refreshInProgress stays true
	 * until onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		refreshInProgress = pending;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * A background of -1 keeps the current strip color; the foreground goes to applyThemeColors,
	 * where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int bgColor, int fgColor)
	{
		if (bgColor != -1)
		{
			backgroundColor = bgColor;
			LinearLayout strip = (LinearLayout) findViewById(R.id.music_controls);
			if (strip != null)
			{
				strip.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(fgColor);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id encodes the list position, which
		// onContextItemSelected decodes; for example sharing track 5 adds group 4 with id 5.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only where hasTelephony finds a phone radio, and the
			// other entries follow their enabled flags.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getString(R.string.Audio460580_activity_title);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio460580_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return sMivorioHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission; the permission is checked again instead of trusting
		// resultCode, and a still-denied state drops the pending request.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemId != -1)
				{
					setRingtoneFromItemRequest(pendingRingtoneType, pendingItemId);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			// Hands the activity's playlist to the service and sends the play action as a
			// started-service intent with the playlist's current index, so playback continues
			// after this screen unbinds.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getString(R.string.Audio460580_activity_title);
			}
			return;
		}

		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return;
		}

		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return;
		}

		if (id == R.id.prev)
		{
			// When the service plays this playlist it moves to the previous track; otherwise only
			// the local cursor moves and the list redraws, without starting playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
		// between the two.
		if (id == R.id.indicator_shuffle)
		{
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each time.
		if (id == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateItemContextMenu; -1 means the item did
		// not come from that menu and goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only stores the item and shows the progress dialog; onPrepareDialog then starts the
		// fetch for it.
		if (groupId == 6)	// track info
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					pendingTrackInfoItem = track;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
		// Cases 1 to 3 first need write-settings permission on Android M and later; once granted
		// they pass through setRingtoneFromItemRequest, which checks storage permission next.
		case 1:	// ringtone
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneFromItemRequest(1, position);
				}
				else
				{
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:	// notification sound
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneFromItemRequest(2, position);
				}
				else
				{
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:	// alarm sound
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneFromItemRequest(3, position);
				}
				else
				{
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:	// share
			if (shareEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						// describeItem wraps its text in the listening_to string, and the result
						// goes out as plain text through ACTION_SEND.
						String status = describeItem(track);
						if (status.length() == 0)
						{
							status = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, status);
					}
					else
					{
						Toast.makeText(Audio460580.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio460580.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		case 11:	// cache the track, then play it
			if (playlist != null)
			{
				AudioItem queuedItem = playlist.getItem(position);
				if (queuedItem != null && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream())
				{
					// A fresh request code keeps this PendingIntent distinct, because with flags 0
					// an existing PendingIntent with the same code and an equal intent would be
					// returned with its old extras.
					int roundTripId = IdGenerator.next();

					Playlist currentPlaylist = playlist;
					String title = queuedItem.title;
					final Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
							Audio460580_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
					}
					// The play intent also carries a PendingIntent for a playlist-manager load of
					// the JSON file, next to the playlist id and the manager prefix.
					final Intent loadIntent = Audio460580_PlaylistManager.createLoadIntent(this, "Audio460580_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									this, IdGenerator.next(), loadIntent,
									0));
					final PendingIntent autoplay = PendingIntent.getService(this, roundTripId, playIntent, 0);
					if (autoplay != null)
					{
						// A bound cache service is called directly; otherwise AudioCacheService is
						// started with the DOWNLOAD action and the same URI and autoplay intent as
						// extras.
						if (cacheService != null)
						{
							cacheService.download(queuedItem.uri, false, true, autoplay);
						}
						else
						{
							final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", queuedItem.uri);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplay);
							startService(intent);
						}
						getAnalyticsEventName();
						getString(R.string.Audio460580_activity_title);
					}
					else
					{
						Toast.makeText(Audio460580.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same eligibility as case 11 (downloadable, not a live stream), but it only queues the
		// download with autoplay false.
		case 12:	// cache the track
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					if (cacheService == null)
					{
						final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						cacheService.queueDownload(track.uri);
					}
				}
			}
			break;
		case 13:	// unqueue the track
			// Cancelling needs the bound service; without it the request is ignored.
			if (playlist != null && cacheService != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					cacheService.cancelDownload(track.uri);
				}
			}
			break;
		case 14:
		case 15:	// play the track
			playTrack(position);
			getAnalyticsEventName();
			getString(R.string.Audio460580_activity_title);
			break;
		// Pause and stop act only when the track is the current one of the playlist the service is
		// playing; startPosition is reset and autoplay turned off before the action is sent.
		case 16:	// pause the cached track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:	// stop the cached track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Resets the track's stored size to 0 through the cache service; if it is the playing
		// track the player also seeks to 0, and the list redraws only when one of these happened.
		case 18:	// mark the cached track unplayed
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemSize(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file for the track, directly when the cache service is bound or
		// through a DELETE intent when it is not.
		case 19:	// delete the cached track
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					if (cacheService == null)
					{
						final Intent intent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", track.uri);
						startService(intent);
					}
					else
					{
						cacheService.deleteCache(track.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String label)
	{
		// The activity's playlist is updated and reshuffled first, then the service's playlist
		// gets the same mode.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist target = null;
		if (audioService != null)
		{
			target = audioService.getPlaylist();
		}
		if (target != null)
		{
			target.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when hasSameOrder reports it differs from
				// the activity's, for example not when both fields hold the same object after
				// onServiceConnected adopted it, since that object was shuffled just above.
				boolean playingDifferent = playlist == null ? true : (!target.hasSameOrder(playlist));
				if (playingDifferent)
				{
					target.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so getShuffleMode reads the new value at once; menu
				// callers pass a null label to skip the toast.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0)
		{
			showToast(label);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		// SHUFFLE is tinted with activeColor and SEQUENTIAL with inactiveColor; the setColorFilter
		// after the switch applies c in every branch.
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			int c = inactiveColor;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				c = inactiveColor;
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				c = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				c = inactiveColor;
				view.setColorFilter(c, PorterDuff.Mode.SRC_IN);
				break;
			}
			view.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String label)
	{
		// The mode goes to the service, the local playlist, the indicator and the shared
		// preferences, so all four agree.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0)
		{
			showToast(label);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		// ONE_TRACK switches to the repeat-one icon; the setColorFilter after the switch replaces
		// any filter set inside it, so every mode ends tinted with c.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int c = inactiveColor;
			switch (repeatMode)
			{
			case OFF:
				c = inactiveColor;
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				c = activeColor;
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				c = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				c = inactiveColor;
				view.setColorFilter(c, PorterDuff.Mode.SRC_IN);
				break;
			}
			view.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The music controls stub must be inflated before the buttons are looked up, since they
		// live inside its layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460580_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated layout keep its own id.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			// If inflation returns null the stub is hidden rather than left taking space.
			if (inflated == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need the click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppTheme.getThemeId(this);
		}

		// True when a track info dialog was showing or pending at save time; such a restore then
		// loads the saved playlist with a maximum age of 0.
		boolean needExpander;

		if (savedInstanceState != null)
		{
			needExpander = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			showingTrackInfo = needExpander;
			lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_PENDING_TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null)
			{
				needExpander = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
			currentTrackTitle = savedInstanceState.getString(SAVE_STATUS_TEXT);
			if (currentTrackTitle != null)
			{
				setTrackTitle(currentTrackTitle);
			}
			refreshInProgress = savedInstanceState.getBoolean(SAVE_REFRESH_IN_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
		}
		else
		{
			needExpander = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not loading, an expandable playlist is loaded from the saved JSON,
		// 86,400,000 ms (24 x 60 x 60 x 1000, one day) old at most, or 0 when restoring a dialog;
		// a plain one is built straight from the resource arrays.
		if (!Audio460580_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460580_track_types, R.array.Audio460580_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !needExpander ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio460580/playlist_24";
				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(
						this,
						R.array.Audio460580_track_files,
						R.array.Audio460580_track_titles,
						R.array.Audio460580_track_descriptions,
						R.array.Audio460580_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is still loading, the expandable flag is recomputed only on a
			// fresh start, and the spinner is shown if an expansion is running; the manager's
			// broadcast delivers the playlist later.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460580_track_types, R.array.Audio460580_track_files);
			}
			if (Audio460580_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 derives the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item, when enabled, always shows as a toolbar action with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// These dialogs are created once per id and then reused until removeDialog, while
		// onPrepareDialog runs on every show.
		Dialog dialog;
		switch (id) {
		case GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch, forgets the pending item and removes the dialog,
					// so the next request creates a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case SHOW_TRACK_INFO:
			// Reassigned on each creation so onPrepareDialog and onSaveInstanceState work on the
			// view inside the live dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}})
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy()
	{
		// Cancelling here keeps a late callback from showing a dialog on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String label;
		boolean ok;

		// ok false passes the item on to the superclass; the shuffle items return false after
		// acting.
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ok = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getString(R.string.Audio460580_activity_title);
			ok = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				ok = true;
				break;
			}
			ok = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				ok = true;
				break;
			}
			ok = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				ok = true;
				break;
			}
			ok = false;
			break;
		case R.id.share:
			label = "";
			// Prefers the service's now-playing text when it is prepared and appends the URI of
			// remote items; otherwise it describes the activity's current item, and it falls back
			// to the app name.
			if (audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					label = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (label.length() > 0)
					{
						label += " ";
					}
					label += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				label = describeItem(playlist.getCurrentItem());
			}
			String text = label.length() == 0
					? getString(R.string.listening_to, AppTheme.getAppName(this, themeId)) : label;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			ok = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			ok = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			ok = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			ok = true;
			break;
		default:
			ok = false;
			break;
		}

		return ok || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving here keeps the list position and current track even if the process is killed
		// while hidden.
		saveListState();

		// Reset on each pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case GETTING_TRACK_INFO:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams are queried only when hasNewHtml allows the URL; otherwise info is
				// shown at once with empty metadata, and a callback returning null or the empty
				// instance marks the URL.
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackMetadata metadata)
							{
								if (metadata == null || metadata == TrackMetadata.empty())
								{
									lastBadHtml = item.uri;
								}
								showStreamInfo(item, metadata);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showStreamInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					// The callback clears the task and pending item, then posts to the main
					// handler to swap dialogs; an empty song title falls back to the playlist
					// item's title.
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackMetadata metadata)
						{
							final String title = metadata.getSongTitle();
							final String artist = metadata.artist;
							final String album = metadata.album;
							final String year = metadata.year;
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(SHOW_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = item.uri;
							// Asset path is folder plus "/" plus the item URI, for example "songs"
							// and "a.mp3" give "songs/a.mp3"; an empty or null folder uses the URI
							// alone, and a missing playlist uses "Audio460580/playlist_24".
							String folder = playlist != null ? playlist.folder : "Audio460580/playlist_24";
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(GETTING_TRACK_INFO);
										setStreamTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(SHOW_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		case SHOW_TRACK_INFO:
			// Each section (artist, album, year, stream status, description) shows only when its
			// text is non-empty; otherwise its heading, line and text are all set to GONE.
			if (!showingTrackInfo || trackInfoView == null)
			{
				break;
			}
			TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (t != null)
			{
				t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// Scrolling is posted so it runs after layout, restoring the offset saved in
					// onSaveInstanceState; new results start at 0.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	// fills the track info fields for a stream, using its server metadata if there is any
	private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// With metadata, a non-empty song title is appended after two line separators, for example
		// "Radio", a blank line, then "Song", and the status block has five lines: online or
		// offline, current and unique listeners, peak, max and bitrate.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those are blanked to hide their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showStreamInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the task and pending item first, so a recreation during the posted swap does not
		// restart the fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewHtml(String url)
	{
		// A null URL yields false, so a stream item without a URI is never queried.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes; any repeat
		// mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int shuffleItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(shuffleItemId);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int repeatItemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = submenu.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types passed by setRingtoneFromItemRequest; the
		// pending request is cleared after any result, granted or not.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload: status EXPANDED triggers a new expansion, SAVED
		// reloads the file if it is at most a day old, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio460580_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when a fetch is running, and the scroll offset is read
		// live from the open dialog's scroll view.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(SAVE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
		}
		outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVE_REFRESH_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVE_STATUS_TEXT, currentTrackTitle);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		updatePlayerTypePreference();

		// bindRequested blocks a second bind between bindService and the connection callback; the
		// audio service is bound with the START action and player type 0, and the cache service
		// right after it.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, which matches the
		// unregister-and-null in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes controls from a service that may already be bound while the screen was hidden.
		updateControls();
	}

	private void updatePlayerTypePreference()
	{
		playerType = PodcastPreferences.getPlayerType(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !isSavingPlaylist())
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound together because they were bound together in onStart.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private boolean canWriteSettings()
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Before Android M writing system settings needs no runtime grant, so the method
			// returns true.
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE yields
		// false.
		if (tm == null)
		{
			hasTelephony = true;
		}
		else
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
			else
			{
				hasTelephony = true;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// requestCode: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setRingtoneFromItemRequest(final int requestCode, final int itemId)
	{
		// Stores the request, then checks storage permission: a rationale dialog or a direct
		// request uses requestCode as the permission code, and the result arrives in
		// onRequestPermissionsResult.
		pendingRingtoneType = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460580.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;

							default:
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						onClickListener,
						onCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// With permission granted, codes 1, 2 and 3 map to ringtone, notification and alarm, and
		// the pending request is cleared at once.
		switch (requestCode)
		{
			case 1:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	private void setRingtoneFromItem(int itemId, int ringtoneType)
	{
		// Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
		// and telephony for ringtones; each failure shows its own toast and returns.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The work is handed to SetRingtoneService with the item, the playlist folder and the
		// type, and its result broadcasts reach SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		int resId;
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException;
		// callers here pass only those three.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	private void requestWriteSettingsPermission(final int requestCode, final int itemId)
	{
		pendingRingtoneType = requestCode;
		pendingItemId = itemId;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this package with request
						// code 50, which onActivityResult handles.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, 50);
					}
					break;

					default:
						pendingRingtoneType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				onClickListener,
				onCancelListener);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, because it compares the service's
				// playlist with the old one; a service with no playlist counts as current.
				boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap and put on the new instance, so a reload keeps
				// the user's shuffle and repeat choice.
				RepeatMode saveRepeatMode = getRepeatMode();
				ShuffleMode saveShuffleMode = getShuffleMode();

				Playlist loaded = Audio460580_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded playlist is saved again through the manager after being handed to
					// the service and view.
					savePlaylist();
					if (wasCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused))
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode saveRepeatMode = getRepeatMode();
				ShuffleMode saveShuffleMode = getShuffleMode();
				Playlist expanded = Audio460580_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = saveRepeatMode;
					playlist.shuffleMode = saveShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The expand request asked the manager to save after expanding, so this branch
					// does not call savePlaylist; the spinner stops whether or not a playlist
					// arrived.
					if (wasCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status string is turned back into the enum with valueOf; only
					// ERROR_EXPANDING has an action, stopping the spinner.
					switch (PlaylistStatus.valueOf(statusString))
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// carries the current track position over to a newly loaded copy of the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// A null service playlist is replaced directly; otherwise the service's current track is
		// located in the new copy before the handover.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service playlist does not match the activity's and is not the same
				// playlist as the new one, the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is kept when its item equals the service's
					// current item; otherwise the item is searched in the new copy by identity,
					// then by URI, and an index that is not valid is not applied.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the list shows the correct playing or paused
				// marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// Preparing resets time and title, Stopped clears the title unless it already
				// shows no_track, Playing refreshes all controls, Paused starts the blink; the
				// list redraws after every state.
				switch (PlaybackState.valueOf(stateString))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					resetTimeBlink();
					if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; when the service is stopped and the title already
				// shows something else, the text is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped)
					{
						if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (errorString != null)
				{
					setTrackTitle(errorString);
				}
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The item is read from the adapter, so nothing plays before refreshPlaylistView has
			// set one.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the controls instead of this method.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private boolean isSavingPlaylist()
	{
		return Audio460580_PlaylistManager.isSaving(this);
	}

	private RepeatMode getRepeatMode()
	{
		// The stored preference wins; loadRepeatMode returns null only without a preferences
		// object, and then the playlist, the service and OFF are tried in that order.
		RepeatMode result = loadRepeatMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					result = audioService.getRepeatMode();
				}
				else
				{
					result = RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	private ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: preferences, then playlist, then service, then SEQUENTIAL.
		ShuffleMode result = loadShuffleMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					result = audioService.getShuffleMode();
				}
				else
				{
					result = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	private RepeatMode loadRepeatMode()
	{
		RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing value defaults to OFF; valueOf throws IllegalArgumentException for a
			// stored name that is not a RepeatMode constant.
			String repeatModeName = prefs.getString(REPEAT_MODE, RepeatMode.OFF.name());
			result = RepeatMode.valueOf(repeatModeName);
		}
		return result;
	}

	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing value defaults to SEQUENTIAL, with the same valueOf rule as
			// loadRepeatMode.
			String shuffleModeName = prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(shuffleModeName);
		}
		return result;
	}

	private SharedPreferences getPrefs()
	{
		// Named file, so its mode keys are kept apart from the activity-private preferences used
		// for list position.
		return (getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE));
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the first fully visible row saved by saveListState, or to the top
			// when none was saved.
			int listIndex = prefs.getInt(PLAYLIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PLAYLIST_INDEX, index);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private String describeItem(AudioItem item)
	{
		// A title with artist "A" and year "1999" but no album gives "Song (A, 1999)"; remote
		// items append a space and the URI; without a title the URI alone is used, and the result
		// is wrapped in listening_to.
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				result = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
						{
							result += ", " + album;
						}
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							result += album;
							if (hasYear)
							{
								result += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								result += year;
							}
						}
					}
					result += ")";
				}
				if (item.isRemote())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio460580_PlaylistManager.class);
		// Seeds the manager's current playlist with one built from the name and modes, then asks
		// the manager to expand the four resource arrays and save to the JSON file; the result
		// arrives as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio460580/playlist_24";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio460580_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460580_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460580_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460580_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460580_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460580_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMillisecs)
	{
		final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.action.LOAD", null,
				this, Audio460580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460580_playlist.json");
		// The maximum age goes to the manager with the file name; onCreate passes 0 when restoring
		// a dialog and one day otherwise.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460580.PlaylistManager.action.SAVE", null,
				this, Audio460580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460580_playlist.json");
		// Sets the manager's current playlist before starting the SAVE action, so the save sees
		// this screen's playlist.
		Audio460580_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap its playlist and restore the list
			// position.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460580));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this starts playback when the service is stopped,
				// or when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !wasPlaying)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without an autoplay track or autoPlayFirst there is nothing to start, and the
				// method returns.
				if (!autoPlayFirst)
				{
					return;
				}
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !wasPlaying)
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void applyThemeColors(int color)
	{
		// -1 derives the active color from the toolbar theme's text color; without a toolbar theme
		// activeColor keeps its previous value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		// The inactive color is derived from the active one; shuffle and repeat start inactive
		// until updateModeIndicators tints the chosen modes.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(activeColor);
		}
	}

	private void showToast(String text)
	{
		// Empty or null text is ignored; otherwise the single Toast gets the new text and is shown
		// again.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		// The view is found on first use and cached; the same lazy lookup holds for the current
		// time and title setters below.
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when the view is missing, so it can be saved in the bundle and
		// compared later against no_track.
		currentTrackTitle = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void resetProgress()
	{
		// The seek bar is looked up lazily, because onStop clears the field.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	private void resetTimeBlink()
	{
		// Only acts when the time view has been found, and it leaves the text visible so the blink
		// does not stop on a hidden time.
		if (timeBlinker != null && currentTimeText != null)
		{
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// A cache service, a non-empty name, and a file at the service's path for that name are
		// all required.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while this screen's playlist is playing; otherwise play shows.
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateControls()
	{
		// Looked up again on each call, so controls work after onStop cleared the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is live only for this playlist; its maximum is the duration, and the
			// progress loop starts if the service is already playing.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when no title view is cached, no title is set,
					// or it shows no_track, so an error message from the service is kept.
					if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String time;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromTouch)
					{
						// Only user drags seek, and the service seeks only when it plays this
						// playlist, while the time text follows the drag in either case.
						if (fromTouch && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only with a service, a playlist, and the service's playlist counted the same by
		// isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// brings the cache state of each playlist track in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audio460580 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Cache enabled decides whether cached files count, and auto-download decides
				// whether queued items are queued again.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Tracks of another playlist are compared against the empty item, so none is
					// treated as current.
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.cacheService.hasCacheItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A downloaded entry whose file is gone or whose cache is disabled
								// loses its flag; an entry in DOWNLOADED state without the flag
								// gets it if the file exists, otherwise its state resets to NONE.
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again when auto-download is on; PLAYING
								// or STREAMING entries that are no longer current are set to
								// STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.cacheService.queueDownload(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service, so the row matches the live player.
							if (playingThis && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flags and file presence
					// are reconciled, with no playback states.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							if (activity.cacheService.hasCacheItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										// continue skips the changed flag, so entries that need no
										// update do not cause a redraw.
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task or a recycler view that is gone leaves the list untouched.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
