/*
 * Presents a list of audio tracks with playback controls and forwards every playback command as an
 * Intent to AudioService, which it also binds to so it can read state and update the UI. The
 * playlist is either built at once from resource arrays or requested from
 * Audio460617_PlaylistManager, which hands it back through a static field plus a local broadcast.
 * The bound AudioCacheService is reconciled with files on disk by CacheSyncTask, and the track
 * context menu adds track info, ringtone or alarm setup, sharing and download actions. Services
 * are bound and receivers registered in onStart and released in onStop, so most UI updates happen
 * only between those two calls. Shuffle and repeat modes persist in SharedPreferences and are
 * pushed to both the local playlist and the service's playlist.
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
import android.graphics.drawable.Drawable;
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

/**
 * Acts as its own click listener for the control buttons and as the playlist adapter's listener
 * for row taps and row context menus.
 */
public class Audio460617 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * Theme id from AppTheme, read once in onCreate while still -1 and later used to look up the
	 * app name for share text.
	 */
	int lastIndex = -1;

	private int backgroundColor;

	/**
	 * Holds a PERMISSION_CONTEXT_MENU_* code, and pendingTrackIndex holds the track index, while a
	 * permission dialog or the system settings screen is open; -1 means nothing is pending, and
	 * both are reset after every outcome.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private boolean cacheBound;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service; it
	 * decides whether onStop saves and onRestart reloads, and it survives recreation through the
	 * instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Toggled on every blink tick to alternate the current time between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Lets task callbacks and dialog preparation defer dialog changes to the main thread's queue.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Static, so one gate instance decides whether ads may show for every instance of this
	 * activity.
	 */
	private static AdGate dialogHelper = new AdGate();
	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refresh action from the options menu; null until the menu is created or when the refresh
	 * action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while the refresh animation should be running but could not start yet because no menu
	 * existed.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh action; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The track info fields below hold what the info dialog shows and are saved with the instance
	 * state, so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; it is non-null while the progress dialog is meant to be
	 * up and is saved across recreation so the fetch restarts.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI for which a live stream fetch is skipped; hasNewHtml compares against it. It is also
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;

	/**
	 * Asks the next service connection or adapter refresh to start track 0 if the service is idle.
	 */
	private boolean autoPlayPending;

	private int initialRotation = -1;
	/**
	 * Track index from the launching Intent's "AutoPlayTrack" extra; -1 means none, and it is used
	 * up once both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTitleText; saved across recreation and compared with the no_track
	 * string to tell a placeholder title from a real one.
	 */
	private String statusText;

	/**
	 * These flags gate the matching context menu entries and the share action in the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;


	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands the activity's playlist to the service and starts at the playlist's
			// current index, or at 0 with no playlist, from the start of the track.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent multiPlay = new Intent(audioService.getPlayAction(), null, Audio460617.this,
							audioService.getClass());
					multiPlay.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					multiPlay.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(multiPlay);
					getEventName();
					getString(R.string.Audio460617_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio460617.this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio460617.this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it moves to the previous track;
				// otherwise only the local index moves and the list redraws, so the highlighted
				// row changes but nothing plays.
				if (isServiceOnCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio460617.this,
							audioService.getClass());
					startService(serviceIntent);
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
				// Same split as previous: the service advances when it owns this playlist, else
				// only the local index moves with reason MANUAL.
				if (isServiceOnCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio460617.this,
							audioService.getClass());
					startService(serviceIntent);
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
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(Audio460617.this);
		setActivityTitle(R.string.Audio460617_activity_title);

		// The control bar is inflated from a stub; when inflation yields no view the stub is
		// hidden instead.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id given in its layout file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Button lookups are cached in fields, and the other methods re-query any that are still
		// null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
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

		ImageButton button = findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler; later code dereferences it without checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (lastIndex == -1) {
			lastIndex = AppTheme.getThemeId(this);
		}

		boolean haveAudioUrl = false;

		// Restores the dialog and status state written by onSaveInstanceState, using the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a track info fetch was running, which later forces a zero
			// max age when loading.
			if (pendingTrackInfoItem != null) {
				haveAudioUrl = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh launch, so recreating the activity does not start auto play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is idle the playlist is set up here; while it is loading or expanding,
		// its result arrives later through PlaylistManagerReceiver.
		if (!Audio460617_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460617_track_types,
					R.array.Audio460617_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as the load's maximum age; 0
				// is sent instead when a track info dialog is showing or being fetched.
				long maxAge = (showingTrackInfo || haveAudioUrl) ? 0L : 24L * 60L * 60L * 1000L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460617/playlist_61";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio460617_track_files,
						R.array.Audio460617_track_titles, R.array.Audio460617_track_descriptions,
						R.array.Audio460617_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the saved values already
			// restored them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460617_track_types,
						R.array.Audio460617_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While expanding, the refresh animation starts now or is deferred until the menu
			// exists.
			if (Audio460617_PlaylistManager.isExpanding(this)) {
				toggleRefreshAnimation();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();

		if (display != null) {
			// Stays -1 when no default display is returned.
			initialRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Yields "audio_event": "Audio" lower-cased is "audio", then the suffix is appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	public final void reloadAds() {
		super.reloadAds();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes do not map to a row, so nothing is played for them.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getString(R.string.Audio460617_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460617_activity_title);
	}

	/**
	 * Managed dialogs: the info dialog's view is kept in trackInfoView so onPrepareDialog can fill
	 * it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_AUDIO_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Clearing the flag on OK or cancel stops the dialog from being
								// shown again after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			// Indeterminate progress shown while track info loads; the fetch itself starts in
			// onPrepareDialog.
			case DIALOG_AUDIO_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling aborts the fetch and removes the dialog, so the next request
						// builds a fresh dialog and onPrepareDialog runs again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_AUDIO_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// Title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					String titleString;

					// A null or empty title is shown as the no-title placeholder string.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						titleString = getString(R.string.track_has_no_title);
					} else {
						titleString = trackInfoTitle;
					}

					textView.setText(titleString);
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, divider line and text are shown or hidden together, so
				// an empty field leaves no empty heading; album, year, shoutcast and description
				// follow the same pattern.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				// The description is the only scrollable part whose offset is restored.
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll the view to the right place
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out the new text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_AUDIO_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;

			// With nothing to fetch the dialog is removed through the handler, after the current
			// show call returns.
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
						}
					});
				}
			} else {
				// Live streams are fetched by StreamInfoTask only when their URI differs from
				// lastBadHtml; otherwise the dialog opens straight away with empty metadata.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;

						TrackInfoTask.Listener uiTask = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata info) {
								// Both outcomes open the dialog; a result identical to
								// TrackMetadata.empty() leads to a dialog with only the title and
								// description.
								if (info == TrackMetadata.empty()) {
									showTrackInfo(item, TrackMetadata.empty());
									return;
								}
								showTrackInfo(item, info);
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(uiTask);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// For files and remote tracks an empty result is treated as a failure: state
					// is cleared, the progress dialog closes and an error toast shows.
					pendingTrackInfoItem = item;

					TrackInfoTask.Listener uiTask = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata info) {
							if (info == TrackMetadata.empty()) {
								pendingTrackInfoItem = null;
								trackInfoTask = null;

								final String message = getString(R.string.unable_to_get_track_info);

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
											showToast(message);
										}
									});
								}
								return;
							}
							showTrackInfo(item, info);
						}
					};


					// Asset tracks are opened relative to the playlist folder, so folder "music"
					// and URI "a.mp3" give "music/a.mp3"; an empty or null folder leaves the URI
					// unchanged.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(uiTask);
						trackInfoTask = task;

						try {
							String trackUrl = item.uri;
							String audioFolder = playlist != null ? playlist.folder : "Audio460617/playlist_61";

							if ((audioFolder != null) && (!"".equals(audioFolder))) {
								trackUrl = (audioFolder + "/" + item.uri);
							}

							AssetFileDescriptor descriptor = this.getAssets().openFd(trackUrl);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
										String errorMsg = getString(R.string.unable_to_get_file_info);
										errorMsg += ":\r\n\r\n" + item.uri;
										showToast(errorMsg);
									}
								});
							}
						}
					} else {
						// Any other non-live track is fetched by URI with RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(uiTask);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
		}
	}

	/**
	 * Clears the fetch state first, then posts the UI work because the listener may call it off
	 * the main thread: close the progress dialog, fill the fields, reset the scroll and show the
	 * info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the dialog text. Artist, album and year are always cleared, so those sections stay
	 * hidden, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;

		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");

			// With a song title the result is the item title, two line separators, then the song,
			// e.g. "Morning Show", blank line, "Intro"; without one it is just the item title.
			trackInfoTitle = (metadata.getSongTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString((metadata.status != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Sends the playlist shell to the manager service for expansion from the resource arrays,
	 * saving afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460617_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audio460617/playlist_61";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist playlistToExpand = expander.build();

		// The shell is handed over through the manager's static current playlist before the EXPAND
		// intent is sent.
		Audio460617_PlaylistManager.setCurrentPlaylist(playlistToExpand);

		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460617_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460617_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460617_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460617_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460617_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Starts the spinner now, or marks it to start once the menu is created.
		toggleRefreshAnimation();
	}

	/**
	 * Moves the local index first, so even when no item or service is available the selection
	 * still changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		} else {
			item = null;
		}

		if ((item == null) || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(playlist);
		// Starts the chosen track from its beginning with auto play off.
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent multiPlay = new Intent(audioService.getPlayAction(), null, Audio460617.this,
				audioService.getClass());
		multiPlay.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
		startService(multiPlay);

		// Dropping the cached title view makes refreshPlaybackUi replace the title with the
		// service's now-playing text.
		titleView = null;
		// If not yet bound, binds with the same intent and lets playerConnection refresh the UI
		// when connected.
		if (!serviceBound) {
			bindRequested = true;
			bindService(multiPlay, playerConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone for ringtones. Only then does SetRingtoneService get the item, its folder and the
	 * ringtone type.
	 */
	private void setAsMedia(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone needs telephony; notification and alarm sounds are allowed on devices
				// without it.
				if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint; every other mode resets
	 * the drawable and applies the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			switch (mode) {
				case SEQUENTIAL: {
					Drawable normalIcon = getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp);
					indicatorShuffle.setImageDrawable(normalIcon);
					indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					indicatorShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					Drawable normalIcon = getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp);
					indicatorShuffle.setImageDrawable(normalIcon);
					indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it, updates the
	 * icon and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceQueue = null;

		if (audioService != null) {
			serviceQueue = audioService.getPlaylist();
		}

		if (serviceQueue != null) {
			serviceQueue.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's queue is shuffled separately only when its order differs from the
				// local, just-shuffled playlist; with no local playlist it is always shuffled.
				boolean sameQueue = (playlist != null) ? serviceQueue.hasSameOrder(playlist) : false;

				if (!sameQueue) {
					serviceQueue.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				// commit writes synchronously, so the stored mode is current when getShuffleMode
				// reads it next.
				edit.putString(SHUFFLE_MODE_KEY, mode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS get the active tint,
	 * OFF and unknown modes the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			switch (mode) {
				case OFF: {
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicatorRepeat.setImageDrawable(repeatIcon);
					indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					Drawable repeatIcon = getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp);
					indicatorRepeat.setImageDrawable(repeatIcon);
					indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicatorRepeat.setImageDrawable(repeatIcon);
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicatorRepeat.setImageDrawable(repeatIcon);
					indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, stores it under REPEAT_MODE_KEY, then
	 * updates the icon and toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		Playlist playlist = this.playlist;

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(REPEAT_MODE_KEY, mode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		TextView timeView = currentTimeView;

		if (timeView != null) {
			timeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		TextView timeView = totalTimeView;

		if (timeView != null) {
			timeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text is still saved with
	 * the instance state.
	 */
	private void setTitleText(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		TextView textView = titleView;

		if (textView != null) {
			textView.setText(title);
		}
	}

	/**
	 * Stops the pause blink and leaves the current time visible; nothing happens until the time
	 * view has been looked up.
	 */
	private void showTrackTitle() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing state only counts when the service is on this playlist, and exactly one of
		// play or pause is visible.
		playing = (playing && isServiceOnCurrentPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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
	 * Background pass that brings each cache record in line with the files on disk and with the
	 * service's current track, and returns whether anything changed. activity must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio460617 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// With caching disabled fileExists never becomes true, so every record marked
				// downloaded is reset.
				boolean useCache = CacheSettings.isEnabled();
				boolean doQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Off this playlist the current track is AudioItem.empty(), so the live-state
					// updates below only run for this playlist's tracks.
					boolean sameQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack =
							sameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						// Checked for each track so cancelling in onStop ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentTrack);

							if (activity.audioCacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A record flagged downloaded whose file is gone loses the flag.
								if (cacheItem.downloaded) {
									boolean fileExists = false;

									if ((useCache) && (activity.audioCacheService != null)) {
										String filename = cacheItem.fileName;

										if ((filename != null) && (filename.length() > 0)) {
											String filepath = activity.audioCacheService.getItemPath(filename);

											if (new File(filepath).exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else {
									// A record in state DOWNLOADED without the flag gets the flag
									// when its file exists, or falls back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;

										if ((useCache) && (activity.audioCacheService != null)) {
											String filename = cacheItem.fileName;

											if ((filename != null) && (filename.length() > 0)) {
												String filepath = activity.audioCacheService.getItemPath(filename);

												if (new File(filepath).exists()) {
													fileExists = true;
												}
											}
										}

										if (fileExists) {
											activity.audioCacheService.setItemDownloaded(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued items are queued again when auto download is on, except
								// non-downloadable items and live streams.
								if ((doQueued) && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) ||
										(status == CacheItem.CacheState.STREAMING)) &&
										((!sameQueue) || (!isCurrentItem))) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track takes its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other state skips to
							// the next track.
							if ((sameQueue) && (isCurrentItem)) {
								AudioCacheService cacheService;
								CacheItem.CacheState currentState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										currentState = CacheItem.CacheState.STREAMING;
									} else {
										currentState = CacheItem.CacheState.PLAYING;
									}

									cacheService = activity.audioCacheService;
								} else if (activity.audioService.isPaused()) {
									currentState = CacheItem.CacheState.PAUSED;
									cacheService = activity.audioCacheService;
								} else {
									continue;
								}

								cacheService.setItemStatus(url, currentState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the disk checks run; every track with a cache
					// record that reaches the end of the checks counts as a change.
					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasCacheItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.downloaded) {
									boolean fileExists = false;

									if ((useCache) && (activity.audioCacheService != null)) {
										String filename = cacheItem.fileName;

										if ((filename != null) && (filename.length() > 0)) {
											String filepath = activity.audioCacheService.getItemPath(filename);

											if (new File(filepath).exists()) {
												fileExists = true;
											}
										}
									}

									if (fileExists) {
										continue;
									}

									activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean fileExists = false;

									if ((useCache) && (activity.audioCacheService != null)) {
										String filename = cacheItem.fileName;

										if ((filename != null) && (filename.length() > 0)) {
											String filepath = activity.audioCacheService.getItemPath(filename);

											if (new File(filepath).exists()) {
												fileExists = true;
											}
										}
									}

									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// The list redraws only when the pass finished uncancelled and reported a change.
			Boolean changed = (Boolean) obj;
			boolean cancelled = isCancelled();

			if ((!cancelled) && (changed)) {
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
	 * The request code sent to the system is the type itself, so onRequestPermissionsResult can
	 * switch on it and use pendingTrackIndex. With the permission already granted the action runs
	 * now and the pending state clears.
	 */
	private void requestStoragePermission(int type, int contextMenuId) {
		pendingPermissionRequest = type;
		pendingTrackIndex = contextMenuId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, confirming sends the same request and declining or
			// cancelling clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio460617.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							}

							default: {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener
						= new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case PERMISSION_CONTEXT_MENU_SET_AS_RINGTONE: {
					setAsMedia(contextMenuId, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND: {
					setAsMedia(contextMenuId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_CONTEXT_MENU_SET_AS_ALARM_SOUND: {
					setAsMedia(contextMenuId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Always explains first; OK opens the system write-settings screen for this package, and
	 * onActivityResult continues to the storage permission step.
	 */
	private void requestSettingsPermission(final int type, final int contextMenuId) {
		pendingPermissionRequest = type;
		pendingTrackIndex = contextMenuId;

		final DialogInterface.OnClickListener clickListener
				= new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					default: {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Each menu item's id is the track index and its group is the action, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int visibleTrackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(visibleTrackIndex)) {
				AudioItem item = playlist.getItem(visibleTrackIndex);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the index resolves to an item.
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, visibleTrackIndex, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneOption) {
					// Ringtone is offered only on devices with telephony, matching the check in
					// setAsMedia.
					if (isPhoneAvailable()) {
						menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, visibleTrackIndex, 0,
								R.string.audio_context_menu_ringtone);
					}
				}

				if (showNotificationOption) {
					menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, visibleTrackIndex, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmOption) {
					menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM, visibleTrackIndex, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (showShareOption) {
					menu.add(CONTEXT_MENU_GROUP_SHARE, visibleTrackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Items with id -1 did not come from the track menu and go to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null) {
					// The progress dialog's onPrepareDialog reads this item and starts the fetch.
					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId) {
			case CONTEXT_MENU_GROUP_SET_AS_RINGTONE: {
				if (showRingtoneOption) {
					// Write-settings access is obtained first, then the storage permission, then
					// setAsMedia runs.
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_CONTEXT_MENU_SET_AS_RINGTONE, itemId);
					} else {
						requestSettingsPermission(PERMISSION_CONTEXT_MENU_SET_AS_RINGTONE, itemId);
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, itemId);
					} else {
						requestSettingsPermission(PERMISSION_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, itemId);
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_ALARM: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_CONTEXT_MENU_SET_AS_ALARM_SOUND, itemId);
					} else {
						requestSettingsPermission(PERMISSION_CONTEXT_MENU_SET_AS_ALARM_SOUND, itemId);
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_SHARE: {
				if (showShareOption) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);

							// Empty share text falls back to the listening-to string with the app
							// name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppTheme.getAppName(this, lastIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}

				break;
			}

			// Builds a PendingIntent that will play this track in AudioService, carrying the
			// playlist id, manager prefix, title and a second PendingIntent that reloads the saved
			// playlist, and gives it to the cache service to fire after the download.
			case CONTEXT_MENU_GROUP_ENQUEUE_AND_PLAY_DOWNLOAD: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if ((selectedItem != null) && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// Distinct request codes from IdGenerator keep the two PendingIntents from
						// being matched to existing ones with equal intents.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = selectedItem.title;

						Intent autoPlayIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null,
								this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
						autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
								Audio460617_PlaylistManager.getPrefix());

						if ((trackTitle != null) && (!trackTitle.isEmpty())) {
							autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio460617_PlaylistManager.createLoadIntent(this,
								"Audio460617_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent retPendIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

						if (retPendIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, retPendIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT",
										retPendIntent);
								startService(downloadIntent);
							}

							getEventName();
							getString(R.string.Audio460617_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_ENQUEUE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if ((selectedItem != null) && selectedItem.isDownloadable()
							&& !selectedItem.type.isLiveStream()) {
						// Queues through the bound service when available, otherwise through a
						// DOWNLOAD intent with auto play off.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
				// Cancelling requires the bound cache service; otherwise the selection is ignored.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}

				break;
			}

			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_CACHED_FILE: {
				playTrack(itemId);
				getEventName();
				getString(R.string.Audio460617_activity_title);
				break;
			}

			case CONTEXT_MENU_GROUP_PAUSE_CACHED_FILE: {
				// Pause and stop only act when the item is the service's current track on this
				// same playlist.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case CONTEXT_MENU_GROUP_STOP_CACHED_FILE: {
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case CONTEXT_MENU_GROUP_RESTART_CACHED_FILE: {
				// For the current track playback seeks to 0; for any track the cached size is
				// reset to 0 when the cache service is bound, and the list redraws.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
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
			}

			case CONTEXT_MENU_GROUP_DELETE_FILE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						// Deletes through the bound service when available, otherwise through a
						// DELETE intent.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI",
									selectedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(selectedItem.uri);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only the three RingtoneManager types have a name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * Preference keys in the file returned by getPrefs; the values are enum constant names.
	 */
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Context menu group ids, one per action; TRACK_INFO is handled before the switch in
	 * onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_GROUP_ENQUEUE_AND_PLAY_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_ENQUEUE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_FILE = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_CACHED_FILE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_CACHED_FILE = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART_CACHED_FILE = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	private static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips titleBlinkVisible, so the current time alternates between visible and
		// invisible while paused.
		@Override
		public final void run() {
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
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private PlaylistLoader pendingLoad;
	/**
	 * Placeholder tints replaced by applyThemeColors in onCreate and applyColors.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * From API 23 (M) the app must be allowed to modify system settings; earlier versions grant it
	 * at install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connection: store the service, refresh the UI, resume the blink if paused on this
		// playlist, reconcile the two playlists, then handle any pending auto play.
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder) {
			ServiceBinder playerBinder = (ServiceBinder) binder;
			AudioService newService = (AudioService) playerBinder.serviceRef.get();

			Audio460617.this.audioService = newService;
			serviceBound = true;
			refreshPlaybackUi();

			AudioService thisService = Audio460617.this.audioService;

			if (thisService != null) {
				if (isServiceOnCurrentPlaylist()) {
					if (thisService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null) {
				AudioService thisService2 = Audio460617.this.audioService;

				if (thisService2 != null) {
					Playlist servicePlaylist = thisService2.getPlaylist();

					// An empty service takes this playlist; a service already on the same playlist
					// is adopted instead, so the activity and adapter share its instance and
					// current index.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						Audio460617.this.audioService.setPlaylist(Audio460617.this.playlist);
						Audio460617.this.audioService.startPosition = 0;
						Audio460617.this.audioService.setAutoPlay(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							Audio460617.this.playlist = servicePlaylist;
							Audio460617.this.audioService.startPosition = 0;
							Audio460617.this.audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Auto play only starts when the service is stopped or paused on a different
					// playlist, so it does not interrupt this playlist; the request is used up
					// either way.
					if (autoPlayTrack >= 0) {
						if (thisService2.isStopped() || (thisService2.isPaused()
								&& !playlist.isSamePlaylist(thisService2.getPlaylist()))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName service) {
			// Only the flag changes; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache at the shared file, merges this activity's own cache file into it and
		// deletes that file, then runs the sync pass.
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			Audio460617.this.audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;

			Audio460617.this.audioCacheService.switchCache("audio_cache.dat");
			Audio460617.this.audioCacheService.mergeAndDelete("Audio460617_cache.dat");
			Audio460617.this.cacheSyncTask = new CacheSyncTask();
			Audio460617.this.cacheSyncTask.activity = Audio460617.this;
			Audio460617.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName service) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * bindRequested prevents a second bind between onStart and playTrack before the connection
	 * arrives; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is on this playlist.
			String action = intent.getAction();

			if (!isServiceOnCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
				// anything else.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the service's text, switches to the pause button and resets
					// progress to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						showTrackTitle();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showTrackTitle();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					}

					// Stopped resets progress and blanks the title, unless the title already shows
					// the no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTrackTitle();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}

						break;
					}

					default: {
						break;
					}
				}

				// Rows reflect the playback state, so the list redraws after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// refreshPlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string; non-empty text is blanked while the
				// service is stopped and the title shows something else.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}
				}

				setTitleText(nowPlaying);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				// Errors take over the title line until the next title update.
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * A named preferences file, kept apart from the getPreferences file that stores scroll state.
	 */
	private SharedPreferences getPrefs() {
		// Shuffle and repeat settings are stored here.
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Missing keys default to OFF; the result is null only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			String result = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(result);
		}

		return mode;
	}

	/**
	 * Missing keys default to SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			String result = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(result);
		}

		return mode;
	}

	/**
	 * The stored value wins; the playlist, then the service, then SEQUENTIAL are used only when
	 * loading returned null.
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
	 * Same fallback order as getShuffleMode, ending at OFF.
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
	 * Request code for the write-settings screen; the three values below are both pending action
	 * codes and runtime permission request codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static final int PERMISSION_CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int PERMISSION_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;


	/**
	 * Scrolls to the row index stored by saveScrollState, or to 0 when none is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			LinearLayoutManager manager = layoutManager;

			if (manager != null) {
				manager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position and tries any pending auto play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio460617));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());

				// The same rule as on service connection: play only when stopped, or paused on
				// another playlist.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameQueue))) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameQueue))) {
					playTrack(0);
				}
			} else {
				// With no auto play requested autoPlayPending is left unchanged.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) along with the playlist's
	 * player state and current track.
	 */
	private void saveScrollState() {
		int index = 0;

		LinearLayoutManager manager = layoutManager;

		if (manager != null) {
			index = manager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Moves the service onto newPlaylist while keeping its place. If the service holds a different
	 * playlist that is not the same playlist as newPlaylist, nothing is handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when it still points at its current
					// item; otherwise that item is searched in newPlaylist by item, then by URI.
					// E.g. an item found at 5 in the new list sets index 5.
					int newIndex = servicePlaylist.getCurrentIndex();

					if ((newIndex == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
						AudioItem targetItem = audioService.getCurrentItem();

						if (targetItem != null) {
							newIndex = newPlaylist.indexOf(targetItem);

							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(targetItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The new playlist takes the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = false;

			// The load result is taken from the manager's static current playlist.
			if ("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (audioService != null) {
					Playlist serviceQueue = audioService.getPlaylist();
					boolean sameQueue;

					// isPlaying is computed against the old playlist before it is replaced; a
					// service without a playlist also counts.
					if (serviceQueue != null) {
						sameQueue = serviceQueue.isSamePlaylist(playlist);
					} else {
						sameQueue = true;
					}

					isPlaying = sameQueue;
				} else {
					isPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio460617_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// The stored modes override whatever the loaded playlist carried.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved back through the manager at once.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isServiceOnCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was saved, so the playlist is expanded from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, without the save, and the refresh spinner stops.
				if (audioService != null) {
					Playlist serviceQueue = audioService.getPlaylist();
					boolean sameQueue;

					if (serviceQueue != null) {
						sameQueue = serviceQueue.isSamePlaylist(playlist);
					} else {
						sameQueue = true;
					}

					isPlaying = sameQueue;
				} else {
					isPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio460617_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
						"com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands the playlist over through the manager's static field, then asks the manager to write
	 * it to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.action.SAVE",
				null, this, Audio460617_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460617_playlist.json");

		Audio460617_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * False whenever the service or the playlist is missing.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		AudioService thisService = audioService;

		if (thisService != null) {
			Playlist servicePlaylist = thisService.getPlaylist();
			Playlist thisPlaylist = playlist;

			if (thisPlaylist != null) {
				if (thisPlaylist.isSamePlaylist(servicePlaylist)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Re-queries the seek bar each time because onStop drops the cached one. Off this playlist
	 * every control resets to the idle state; otherwise position, duration and title come from the
	 * service.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		} else if ((audioService == null) || (!isServiceOnCurrentPlaylist())) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			showTrackTitle();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());

			// The service's text replaces the title only when there is no cached view, no status,
			// or the no-track placeholder.
			if ((titleView == null) || (statusText == null) ||
					statusText.equals(getString(R.string.no_track))) {
				setTitleText(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();

			// -1 means the service cannot report a value, shown as 0:00; the same holds for the
			// duration below.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();

			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				setTotalTimeText("0:00");
			}

			// Starts the one-second progress loop only while playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar,
										  int progress, boolean fromUser) {
				// Only user drags seek, and only when the service is on this playlist;
				// programmatic progress updates are ignored.
				if (fromUser) {
					if (audioService != null) {
						if (isServiceOnCurrentPlaylist()) {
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

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/**
	 * Updates the seek bar and time once and reposts itself every 1000 ms while playing; it stops
	 * once playback stops or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				final SeekBar seekBar = Audio460617.this.seekBar;

				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);

						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start so a changed player type preference takes effect.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds the player and cache services once per start/stop cycle; BIND_AUTO_CREATE creates
		// them if they are not running.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null,
					Audio460617.this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The three receivers are registered here and unregistered in onStop, so broadcasts reach
		// the activity only while it is started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Null or equal to lastBadHtml yields false; any other value yields true.
	 */
	private boolean hasNewHtml(String newHtml) {
		if ((newHtml == null) || (newHtml.equals(lastBadHtml))) {
			return false;
		}

		return true;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio460617_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancels the sync pass so it does not touch the activity after it stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds both services, which were bound together in onStart.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start re-queries them.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, if writing is now allowed the saved action continues to the
		// storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON file; the answer arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460617.PlaylistManager.action.LOAD", null,
				Audio460617.this, Audio460617_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460617_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Collapses the refresh action view and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * Despite the name it only starts: it expands the action view now or records that
	 * onCreateOptionsMenu should start it.
	 */
	private void toggleRefreshAnimation() {
		boolean startWhenReady;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu isn't created yet, start the animation once it is
			startWhenReady = true;
		}

		refreshInProgress = startWhenReady;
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
	 * Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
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
	 * -1 keeps the current background; the icon colour is handled by applyThemeColors.
	 */
	@Override
	protected final void applyColors(int mainColor, int iconColor) {
		if (mainColor != -1) {
			backgroundColor = mainColor;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(iconColor);
	}

	/**
	 * -1 derives the active colour from the toolbar theme's text colour; without that theme
	 * attribute the previous active colour is kept. The inactive colour is the theme's secondary
	 * colour based on it.
	 */
	private void applyThemeColors(int iconColor) {
		if (iconColor == -1) {
			int iconColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (iconColorId != 0) {
				Context toolbarThemeColor = ThemeUtils.getThemedContext(this, iconColorId);
				iconColor = ThemeUtils.getTextColor(toolbarThemeColor);
				activeIconColor = iconColor;
			}
		} else {
			activeIconColor = iconColor;
		}

		inactiveIconColor = activeIconColor;

		int iconColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (iconColorId != 0) {
			Context toolbarThemeColor = ThemeUtils.getThemedContext(this, iconColorId);
			inactiveIconColor = ThemeUtils.getSecondaryColor(toolbarThemeColor, activeIconColor);
		}

		ImageView imageView = findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat get the inactive tint here until updateShuffleIcon or
		// updateRepeatIcon applies the current mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ad display is decided by the shared AdGate with the key "none".
		return dialogHelper.isAllowed(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId = R.id.shuffle_mode_on;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}

				item = subMenu.findItem(menuId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				// ONE_TRACK and ALL_TRACKS map to their entries; any other mode checks "off".
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}

					default: {
						break;
					}
				}

				item = subMenu.findItem(menuId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon, or removed when disabled.
		if (showShareAction) {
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

		// The refresh action exists only for expandable playlists, and a deferred spinner starts
		// as soon as the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				toggleRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean result = false;

		// The shuffle entries leave result false, so those items also reach the base class.
		if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat entries act only when a playlist is loaded.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio460617.this,
						audioService.getClass());
				startService(stopIntent);
			}

			result = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (itemId == R.id.refresh) {
			// Saves the scroll position before the expanded playlist replaces the rows.
			result = true;
			saveScrollState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio460617_activity_title);
		} else if (itemId == R.id.share) {
			result = true;
			String text = "";

			// A prepared service supplies the text, with the URI appended for remote items;
			// otherwise the playlist's current item is used, and finally the app name.
			if ((audioService != null) && (audioService.isPrepared())) {
				String nowPlaying = audioService.getNowPlayingText();

				if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& (!nowPlaying.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if ((currentItem != null) && (currentItem.isRemote())) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppTheme.getAppName(this, lastIndex));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
		}

		if (result) {
			return result;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Formats an item for sharing. E.g. title "Song", artist "A", empty album, year "1999" gives
	 * "Song (A, 1999)"; remote items append a space and the URI. Without a title the URI alone is
	 * used, and the result is always wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if ((item != null) && ((item.title != null) && (item.title.length() > 0))) {
			String nowPlaying1 = item.title;
			String nowPlaying2 = item.artist;
			String nowPlaying3 = item.album;
			String nowPlaying4 = item.year;
			String ret = nowPlaying1;

			boolean hasNowPlaying2 = ((nowPlaying2 != null) && (nowPlaying2.length() > 0));
			boolean hasNowPlaying3 = ((nowPlaying3 != null) && (nowPlaying3.length() > 0));
			boolean hasNowPlaying4 = ((nowPlaying4 != null) && (nowPlaying4.length() > 0));

			if ((hasNowPlaying2) || (hasNowPlaying3) || (hasNowPlaying4)) {
				ret = ret + " (";

				if (hasNowPlaying2) {
					ret += nowPlaying2;

					if (hasNowPlaying3) {
						ret += ", " + nowPlaying3;
					}

					if (hasNowPlaying4) {
						ret += ", " + nowPlaying4;
					}
				} else {
					if (hasNowPlaying3) {
						ret += nowPlaying3;

						if (hasNowPlaying4) {
							ret += ", " + nowPlaying4;
						}
					} else if (hasNowPlaying4) {
						ret += nowPlaying4;
					}
				}

				ret += ")";
			}

			if (item.isRemote()) {
				if (ret.length() > 0) {
					ret += " ";
				}

				ret = ret + item.uri;
			}

			nowPlaying = ret;
		} else if ((item != null) && ((item.uri != null) && (item.uri.length() > 0))) {
			nowPlaying = item.uri;
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll position each time the activity leaves the foreground.
		saveScrollState();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch so its callback does not show dialogs after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the pending action type set in requestStoragePermission; only a
		// first grant result of GRANTED runs setAsMedia with the saved index.
		switch (requestCode) {
			case PERMISSION_CONTEXT_MENU_SET_AS_RINGTONE: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case PERMISSION_CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case PERMISSION_CONTEXT_MENU_SET_AS_ALARM_SOUND: {
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending state is cleared whatever the outcome.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED one reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio460617_PlaylistManager.loadStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys mirror the reads in onCreate; the pending item is written only when a fetch is
		// running.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the open dialog so the restored dialog reopens at
		// the same spot.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a non-configuration instance is being retained; onPause clears the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
}
