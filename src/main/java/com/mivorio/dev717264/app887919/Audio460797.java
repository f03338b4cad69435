/*
 * Drives an audio playlist screen: it binds to AudioService for playback and AudioCacheService for
 * downloads, and asks Audio460797_PlaylistManager to load, expand or save the playlist. Requests
 * go out as started intents, and the playlist comes back through the manager's static shared slot.
 * Local broadcasts from the service and the manager keep the seek bar, title, buttons and list in
 * step. The activity's playlist and the service's playlist are compared with isSamePlaylist
 * throughout, and playback details reach this screen only while the two match. Shuffle and repeat
 * modes persist in a private preferences file and are pushed into both playlists. Binding and
 * receiver registration happen in onStart and are undone in onStop.
 */
package com.mivorio.dev717264.app887919;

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

public class Audio460797 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean sInitialized;
	/**
	 * Shared gate consulted by shouldShowAds; the static block creates it once per class load.
	 */
	private static MivorioActivity.AdGate adHelper;

	static {
		sInitialized = true;
		adHelper = new MivorioActivity.AdGate();
	}


	/**
	 * Receives AudioService broadcasts through the LocalBroadcastManager registered in onStart.
	 * Every broadcast is dropped unless the service is playing this activity's playlist, so
	 * another playlist's progress never reaches this screen. STATE_CHANGED drives the buttons,
	 * seek bar and blinking time; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
	 * and ERROR set the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException when the extra names no
				// PlaybackState and NullPointerException when the extra is missing, so the service
				// must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						// The user pressed the play button, so we should show the new track title, clear the seek bar and update the buttons.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						restoreTitleView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Only progress and current time are zeroed here; max, enabled state and
						// total time stay until the next updateSeekBar.
						resetSeekBar();
						updatePlayPauseButtons(false);
						restoreTitleView();
						// The title is blanked only when it shows something other than the
						// no-track placeholder, so that placeholder survives a stop.
						if ((trackTitleText != null) && !trackTitleText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// The seek bar was reset during the Preparing notification,
						// so here we get the end position and start the progress updater.
						updateSeekBar();
						updatePlayPauseButtons(true);
						restoreTitleView();
						break;
					// Paused is the only state that starts the blinker, which toggles the
					// current-time view on each tick; Preparing, Stopped and Playing call
					// restoreTitleView, which stops it and leaves the view visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					default:
						break;
				}

				// Update the list in order to redraw the current item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// notifyDataSetChanged rebinds every row, not just the old and new current rows,
				// so the adapter redraws the playing marker whatever changed.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				// If the seek bar exists, set it to the broadcast position and update the text view.
				if (seekBar != null) {
					// The position is in the same units as the seek bar max, which updateSeekBar
					// takes from getDuration; a missing extra falls back to 0 and shows 0:00.
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String broadcastText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				// Non-empty text becomes an empty title when the service is stopped and the title
				// isn't already the no-track text; null or empty text shows the no-track string
				// instead. Example: a stopped service broadcasting a station name leaves the title
				// blank, while a playing one shows the name.
				if ((broadcastText != null) && (broadcastText.length() != 0)) {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(trackTitleText != null) &&
							(!trackTitleText.equals(getString(R.string.no_track)))) {
						broadcastText = "";
					}
				} else {
					broadcastText = getString(R.string.no_track);
				}
				setTrackTitle(broadcastText);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
				// We handle this with other broadcasts.
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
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


	/**
	 * Handles the playlist manager's broadcasts. The playlist itself is read from the static
	 * getSharedPlaylist, not from the intent. On LOADED and EXPANDED it reapplies the stored
	 * shuffle and repeat modes, hands the list to the service and rebinds the list view.
	 * NOT_LOADED falls back to expanding a new playlist, and an ERROR_EXPANDING status hides the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService;
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is true when the service is bound and either has no playlist or
				// holds the same playlist as the current field; it is false when the service plays
				// some other playlist, so that playback is left alone. It is computed before the
				// field is replaced, so it compares against the previous list.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				} else {
					updateService = true;
				}

				// Modes are read before the swap because getShuffleMode and getRepeatMode fall
				// back to the playlist field; they come from preferences first, so the user's
				// stored choice overrides whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio460797_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries over the service's current index and player
					// state before handing the list over; when updateService is true the list is
					// then set again below with startPosition 0.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after a load writes the reapplied modes back to the playlist
					// file through the manager.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Recomputes seek bar, times and title against the new list; if it no longer
					// matches the service, the controls are disabled and show no track.
					updateSeekBar();

					// A paused track gets the blinking time as soon as the list is known to match
					// the service.
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						// If paused, we need to start the blinker.
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Couldn't load an existing playlist, expand a new one.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as the LOADED branch. Unlike it, nothing is saved here, since
				// expandPlaylist already passes SAVE_AFTER_EXPANDING to the manager.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				} else {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio460797_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs whether or not a shared playlist was available, so a failed hand-over still
				// stops the spinner that expandPlaylist started.
				hideRefreshProgress();
			} else if ("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws for an unknown name; only ERROR_EXPANDING gets a
				// response, and other error statuses are ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Registered and unregistered together with the other two receivers in onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No feedback is shown for either result.
			} else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	// Save non-config visible state, to be used after config changes.
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog title text; showTrackInfo appends the stream's song title after two line separators
	 * when the metadata has one.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line server status built by showTrackInfo; it is empty for files, which hides its
	 * section in the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved as a parcelable so a recreated activity
	 * reopens the loading dialog, and cleared once the info is shown or the load is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled in onDestroy and when the user cancels the loading dialog.
	 */
	TrackInfoTask loadingTask;
	/**
	 * URI compared by isDifferentFromLastHtml: a live stream whose URI equals it skips the fetch
	 * and shows empty metadata. It is saved and restored under LastBad7Html, and volatile makes a
	 * write from any thread visible to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the track arrays must be expanded; it decides
	 * whether onCreate loads from file, whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are ready; onCreate resets it
	 * to false, and onServiceConnected and refreshPlaylistView clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// For implementing refresh in the action bar.
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while no refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it survives recreation through saved state.
	 */
	private boolean refreshProgressActive;
	/**
	 * Whether the options menu keeps the refresh item; when false the item is removed and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;

	private View trackInfoView;

	/**
	 * Expands the refresh item's action view as a busy indicator when the menu exists; otherwise
	 * it sets the flag so the menu shows it once built. Example: onCreate can call this before
	 * onCreateOptionsMenu, so the flag is set and the menu replays it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	/**
	 * Collapses the action view and clears the pending flag even without a menu, so a later menu
	 * creation won't show a stale spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshProgressActive = false;
	}

	/**
	 * Builds the track info text and shows the info dialog. The work is posted to the handler,
	 * which is created when the activity is constructed, so it runs on that thread's looper
	 * whatever thread calls this. The loading dialog is removed first, so the two dialogs never
	 * show at once. Null metadata, or the object returned by TrackMetadata.empty(), yields just
	 * the item title and no server section.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
		// Clearing these first means onSaveInstanceState stops storing a pending item, so a
		// recreation won't restart the fetch.
		loadingTask = null;
		pendingItem = null;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_TRACK_INFO_LOADING);

				String shoutcast;

				// The second test is a reference comparison with what TrackMetadata.empty()
				// returns, treating that object like null.
				if ((meta == null) || (meta == TrackMetadata.empty())) {
					trackInfoTitle = item.title;
					shoutcast = "";
				} else {
					String eol = System.getProperty("line.separator");

					if (meta.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + eol + eol + meta.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// A status of 0 shows offline and any other value online; each further line is
					// appended after the platform line separator. Example: status 1 with 5 current
					// and 3 unique listeners gives the online line, then the current-listeners
					// line formatted from 5 and 3, then peak, max and bitrate lines.
					shoutcast = getString(meta.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
					shoutcast += eol + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
					shoutcast += eol + getString(R.string.metadata_peak_listeners, meta.peakListeners);
					shoutcast += eol + getString(R.string.metadata_max_listeners, meta.maxListeners);
					shoutcast += eol + getString(R.string.metadata_bitrate, meta.bitrate);
				}

				trackInfoShoutcast = shoutcast;
				// Artist, album and year are always cleared here, so onPrepareDialog hides their
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// A new item starts the dialog at the top; a saved offset only applies across
				// recreation.
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isDifferentFromLastHtml(item.uri);
			}
		};

		if (handler != null) {
			handler.post(r);
		}
	}

	/**
	 * Sequential, and any unknown mode, get the shuffle icon in the muted tint; SHUFFLE keeps the
	 * current drawable and only switches the filter to the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, stores it under
	 * PLAYLIST_MODE and optionally shows a toast. Turning shuffle on reshuffles this list first.
	 * When the service holds the very same instance, hasSameOrder then holds and the one new order
	 * is shared; the service's list is reshuffled only when its order differs or this screen has
	 * no list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// A service playlist that differs from ours gets its own new shuffle order.
				if (((playlist != null) && !servicePlaylist.hasSameOrder(playlist)) || (playlist == null)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPreferences5();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes synchronously, so the mode is stored before the next getShuffleMode
			// reads preferences back.
			if (editor != null) {
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the tint color; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent color. Unknown modes look like OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch(mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local list, the icon and the REPEAT_MODE
	 * preference. Options-menu selections pass a null message and so show no toast; the repeat
	 * button passes one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPreferences5();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows an OK/Cancel alert. Both buttons report to positiveListener, which tells them apart by
	 * its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing without a button goes to
	 * cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	//
	// Drawables
	//

	int toolbarTheme = -1;

	/**
	 * Background of the music controls, set only by applyColors; a backgroundColor of -1 there
	 * leaves it unchanged.
	 */
	private int layoutBackgroundColor;
	/**
	 * Accent and tint start at the same packed ARGB value and are replaced by applyThemeColors,
	 * which onCreate calls with -1.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;


	/**
	 * Base-class hook; -1 for either argument keeps the default, so backgroundColor -1 leaves the
	 * controls' background alone and accent -1 derives the accent from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int accent) {
		if (backgroundColor != -1) {
			layoutBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(layoutBackgroundColor);
			}
		}

		applyThemeColors(accent);
	}

	/**
	 * Resolves the accent and the secondary tint, then paints every playback control. Transport
	 * buttons and time labels get the accent; shuffle and repeat get the tint, which starts equal
	 * to the accent and becomes the theme's secondary color when the toolbar_theme attribute
	 * resolves. With accent -1 and no toolbar theme, accentColor keeps its previous value.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			accentColor = accent;
		}

		tintColor = accentColor;
		int primary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (primary != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, primary), accentColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(accentColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}


	//
	// MivorioActivity methods
	//

	@Override
	public final void reloadAds() {
		// The base class reloads first, then this layout's banner container is refilled.
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from a string array resource, so it is fixed when the app is built.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		// Type name reported to the base activity; getEventName lowercases the same literal.
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460797_activity_title);
	}


	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected final boolean shouldShowAds() {
		// Ad display is decided by the shared static gate, queried with the key none.
		return adHelper.isAllowed(this, "none");
	}


	//
	// Service interactions
	//

	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before onServiceConnected sets serviceBound; together
	 * the two flags stop onStart from binding twice and tell onStop to unbind.
	 */
	private boolean bindRequested = false;
	/**
	 * Service instance taken from the binder; null until connected and reset to null in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Cache service and its bound flag; cacheService stays null until connected, and the cache
	 * actions fall back to started intents while it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection for AudioService. On connect it refreshes the seek bar, restarts the pause
	 * blinker, and reconciles playlists: an empty service receives this list, while a matching
	 * service's instance is adopted. It then honours any pending auto-play request and finally
	 * refreshes the mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Fill in the seek bar once the service is connected.
			updateSeekBar();

			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				// If paused, we need to start the blinker.
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Without a local playlist nothing is handed over and any auto-play request waits for
			// refreshPlaylistView.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// If there is a playlist but the service doesn't have a playlist, we need to pass it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Both lists exist and match; use the service's instance.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// The adapter switches to the same shared instance, so rows show the service's
					// current index as it changes.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// What we do when the service connects depends on whether we're playing automatically or resuming.
				if (autoPlayTrack >= 0) {
					// Auto-play interrupts only a stopped service or one paused on another
					// playlist; a service already playing keeps going. The request is consumed
					// either way. Example: launched with AutoPlayTrack 2 while the service is
					// stopped, track 2 plays and autoPlayTrack returns to -1.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}


		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it switches the service to audio_cache.dat and
	 * calls mergeAndDelete with this screen's own cache file name. It then starts a CacheSyncTask,
	 * which compares each playlist item's cache record with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Switch to our custom cache.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460797_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio460797.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * The list shown by this screen. After onServiceConnected it can be the very instance the
	 * service holds, so index changes made here are seen by the service directly.
	 */
	private Playlist playlist;


	/**
	 * Each tick flips the current-time view between visible and invisible; restoreTitleView stops
	 * the timer and forces the view visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private ImageButton pauseButton;
	/**
	 * Ids for the managed showDialog path: showing TRACK_INFO_LOADING starts the fetch in
	 * onPrepareDialog, and TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	private PlaylistLoader pendingTask;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Feature switches for the context and options menus; all start enabled, and no code in this
	 * class reassigns them.
	 */
	private boolean alarmAllowed = true;
	private boolean notificationAllowed = true;
	private boolean ringtoneAllowed = true;
	private boolean shareContextAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blink tick applies next, flipped on every tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Last text set on the title line, kept even when the view is missing; it is compared with the
	 * no-track string before overwriting the title and is saved as StatusText.
	 */
	private String trackTitleText;
	/**
	 * Created when the activity is constructed and used to post dialog work onto that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index to play once the playlist and service are both ready, or -1 for none; read from
	 * the launching intent only on a fresh start.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Sound kind awaiting permission (1 ringtone, 2 notification, 3 alarm, the same numbers as the
	 * context-menu groups and the permission request codes) and its list position; -1 means
	 * nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtonePosition = -1;


	/**
	 * Keys for getPreferences5's file; LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are written
	 * instead to the activity's default getPreferences file by saveListPosition.
	 */
	final private static String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	final private static String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	final private static String PREFERENCE_LIST_INDEX = "listIndex";
	final private static String PREFERENCE_CURRENT_TRACK = "currentTrack";
	final private static String PREFERENCE_PLAYER_STATE = "playerState";


	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getString(R.string.Audio460797_activity_title);
	}

	/**
	 * Builds the long-press menu. Each entry's group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and its item id carries the list position, which
	 * onContextItemSelected reads back. An invalid position produces an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			// The info entry appears only for an existing item; a null item just gets the generic
			// header.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry additionally needs a device with telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Starts an expand run. It builds a named playlist with the current modes, adding no tracks
	 * here, and publishes it in the manager's shared slot. It then starts the manager with the
	 * track resource arrays and the file name and asks it to save after expanding.
	 * PLAYLIST_EXPANDED later hands the result to PlaylistManagerReceiver; the refresh spinner
	 * shows until then.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460797_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460797/playlist_216";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist readPlaylist = expander.build();
		// Stored in the shared slot before startService, so the slot already holds it when the
		// manager handles the intent.
		Audio460797_PlaylistManager.setSharedPlaylist(readPlaylist);

		startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460797_track_files);
		startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460797_track_titles);
		startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460797_track_descriptions);
		startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460797_track_types);
		startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460797_playlist.json");
		startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(startIntent);
		showRefreshProgress();
	}


	/**
	 * Starts the manager's LOAD action for the saved JSON file, passing maximumTimeDelta as the
	 * MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
	 * latter leading to expandPlaylist.
	 */
	private void loadPlaylist(long maximumTimeDelta) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.action.LOAD", null, this, Audio460797_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460797_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumTimeDelta);
		startService(intent);
	}


	// Saves the playlist and playback state.
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.action.SAVE", null, this, Audio460797_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460797_playlist.json");
		// The intent carries only the file name; the list itself goes through the shared slot set
		// just before startService.
		Audio460797_PlaylistManager.setSharedPlaylist(playlist);
		startService(startIntent);
	}


	// Hands a newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		// A service without a playlist simply receives the new one with startPosition 0.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service's list no longer matches ours but is the same playlist as the new
			// one, the new list adopts the service's current index. A service playing some other
			// playlist makes this return without any hand-over.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int index = servicePlaylist.getCurrentIndex();
				// The service's stored index is kept when it still points at the playing item;
				// otherwise the playing item is searched in the new list, first as an item and
				// then by URI. Example: index 4 holding the playing item sets 4 in the new list;
				// index -1 triggers the search instead.
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}

				// A search that found nothing (-1) leaves the new list's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The player state is copied so that saveListPosition later stores whether playback
			// was active.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}


	/**
	 * Marks the position current, hands the playlist to the service and starts its play action
	 * with TRACK_INDEX. The item comes from the adapter, so nothing is started without an adapter,
	 * an item at that position or a service reference. When not yet bound it binds with the play
	 * intent; otherwise it refreshes the seek bar.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updateSeekBar fill the title from the service,
			// since it does so only when the view is null or shows no track.
			trackTitleView = null;
			if (serviceBound) {
				updateSeekBar();
			} else {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	private Toast toastView = null;

	/**
	 * Reuses a single Toast and just changes its text, so rapid mode changes update one message;
	 * null or empty text shows nothing.
	 */
	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0) {
			return;
		}
		if (toastView == null) {
			toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toastView != null) {
			toastView.setText(msg);
			toastView.show();
		}
	}


	/**
	 * The central test for the receivers, seek bar and buttons: true only when both lists exist
	 * and the service holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	/**
	 * True only with a connected cache service, a non-empty name and a file present at the path
	 * the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getItemPath(fileName)).exists();
	}


	/**
	 * Builds share text: the title, an optional parenthesised list of artist, album and year, and
	 * the URI for remote items, all wrapped in the listening_to string. Example: title T, artist
	 * A, year Y and remote URI U give T (A, Y) U. Without a title the URI alone is used, and a
	 * null item wraps an empty string.
	 */
	private String getListeningToText(AudioItem item) {
		String text = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasYear = (year != null) && year.length() > 0;

				text = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}


	/**
	 * Looks the seek bar up again and syncs every playback control with the service. When the
	 * service plays this list and is prepared, it sets max to the duration, the progress, both
	 * time labels and, if needed, the title, and schedules progressUpdater every second while
	 * playing. Otherwise the bar is disabled and the screen shows no track. It also installs the
	 * listener that turns drags into seeks.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		boolean isBound = false;
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			isBound = true;
		}

		if (isBound) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when no view is cached or the text is
				// null or the no-track placeholder, so a title set by a broadcast is not
				// overwritten.
				if ((trackTitleView == null) || (trackTitleText == null) || (trackTitleText.equals(getString(R.string.no_track)))) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				// Get the current position, and update the seek bar and timer.
				int position = audioService.getCurrentPosition();

				String timeText;
				// A position of -1 is shown as 0:00 with the bar at zero instead of being
				// formatted.
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);

				int duration = audioService.getDuration();
				timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTime(timeText);

				// If playing, queue the timer to update again.
				if (audioService.isPlaying()) {
					// Each call may queue another update; progressUpdater reposts itself only
					// while the service keeps playing, so the chain ends on pause or stop.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on each call. Drags seek the service only while
			// it plays this list, but the time label follows the thumb either way; setProgress
			// calls from code arrive with fromUser false and are skipped.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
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

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			restoreTitleView();

			// The service is not playing this playlist; redraw the list so no item shows as playing.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Zeroes the bar and current time but leaves max, enabled state and total time; the Playing
	 * broadcast later calls updateSeekBar to fill them in.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}


	/**
	 * Runs once a second while playing: copies the service position into the bar and current-time
	 * label, then reposts itself on the bar if the service is still playing. It stops silently
	 * once the service or the bar is gone, for example after onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Update the seek controls for the track.
			if (audioService != null) {
				SeekBar seeker = seekBar;
				if (seeker != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seeker.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Routes the control buttons. Play hands the whole list to the service and starts the current
	 * index; pause and stop forward the matching service action. Prev and next go through the
	 * service only when it plays this list; otherwise they just move this list's current index and
	 * redraw, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, index 0 is sent.
				intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio460797_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the button switches it to
			// SEQUENTIAL.
			boolean offToOn = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
			if (offToOn) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
			// own toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Decodes a context selection: the item id is the list position and the group id the action.
	 * An item id of -1 and unknown groups go to the base class. Groups 1 to 3 set a sound, 4
	 * shares the item, 11 to 13 download-and-play, download or cancel through the cache, 14 to 18
	 * control playback of that row, and 19 deletes its cached copy.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Stores the item and opens the loading dialog; onPrepareDialog then starts the fetch for
		// pendingItem.
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_TRACK_INFO_LOADING);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// Without the write-settings grant, the request first goes through the system
					// settings screen, and onActivityResult resumes with the same type and
					// position.
					if (canWriteSettings()) {
						requestStorageForRingtone(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageForRingtone(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareContextAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String text = getListeningToText(item);
							// Falls back to the app name wrapped in listening_to when the item
							// text is empty.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			case 11:
				// Download and then play the track.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Live streams and items that are not downloadable are skipped.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Two separate IdGenerator request codes keep the play and load
						// PendingIntents distinct, because PendingIntents with the same request
						// code and an equal intent (extras not compared) are shared.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
						// The play intent carries the playlist id, the manager prefix, the title
						// when present and a PendingIntent that loads the saved playlist file.
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460797_PlaylistManager.getPreferencePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
						}
						Intent loadIntent = Audio460797_PlaylistManager.createLoadIntent(this, "Audio460797_playlist.json");
						playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						// A connected cache service takes the request with the play PendingIntent
						// directly; otherwise a DOWNLOAD intent with the same URI, autoplay flag
						// and PendingIntent starts the service.
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getString(R.string.Audio460797_activity_title);
					}
				}
				break;
			case 12:
				// Download the track.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Same fallback as above, but with autoplay off and no play intent; a
						// connected service just queues the URI.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.queueDownload(item.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a connected cache service; without one the selection is
				// consumed and nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio460797_activity_title);
				break;
			case 16:
				// Pause and stop (groups 16 and 17) act only when that row is the current item of
				// the playlist the service plays; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Restart the track from the beginning.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The playing row seeks to zero and, with a cache service, has its stored item
					// size reset to 0; any other row only gets the size reset. The list redraws
					// only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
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
			case 19:
				// Delete the cached copy.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCache(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}


	/**
	 * Looks the view up once and caches it; onStop does not clear this cache, unlike the title
	 * view and seek bar.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * Skipped while currentTimeView is still null, which leaves the blinker running.
	 */
	private void restoreTitleView() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Pause replaces play only when the caller reports playing and the service plays this list;
	 * otherwise play shows. When both buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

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
	 * True for a non-null URI that differs from lastBadHtml; a null URI counts as not different,
	 * so such a stream shows empty metadata.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}


	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the activity's
	 * default preferences used for list position.
	 */
	private SharedPreferences getPreferences5() {
		String prefsKey = "com.mivorio.dev717264.app887919.AudioActivity";
		return getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
	}


	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences5();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when unset; valueOf throws if a stored name no longer matches
			// a ShuffleMode.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}


	/**
	 * Preferences win; the playlist, then the service, then SEQUENTIAL are consulted only when
	 * loadShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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


	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences5();
		if (prefs != null) {
			// Defaults to OFF when unset; valueOf throws if a stored name no longer matches a
			// RepeatMode.
			String prefValue = prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(prefValue);
		}
		return mode;
	}


	/**
	 * Same fallback order as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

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
	 * The text is stored even when the view can't be found, so it is saved in instance state and
	 * compared later.
	 */
	private void setTrackTitle(String text) {
		trackTitleText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
	 * then runs any pending auto-play once both list and service exist. A requested index plays
	 * only if the service is stopped, or paused on another playlist. Either branch clears
	 * autoPlayPending, and autoPlayTrack returns to -1; with nothing pending it returns early.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460797));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist == null) || (audioService == null)) {
			return;
		}

		boolean samePlaylist;
		if (autoPlayTrack >= 0) {
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}

		autoPlayPending = false;
	}


	/**
	 * Scrolls to the first fully visible row stored by saveListPosition, or to the top when
	 * nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedPosition = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}
	}


	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index, in the activity's default preferences. Runs on pause and
	 * before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREFERENCE_LIST_INDEX, position);

				if (playlist != null) {
					editor.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}


	//
	// Ringtone support
	//

	private boolean canWriteSettings() {
		boolean result = true;

		// Only needed on Android 6 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}


	/**
	 * Records the pending sound and position, then asks the user to open the system write-settings
	 * screen for this package; the result returns to onActivityResult under request code 50.
	 * Cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettings(final int whichRing, final int selectedPosition) {
		pendingRingtoneType = whichRing;
		pendingRingtonePosition = selectedPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener( ) {
				@Override
				public void onClick(DialogInterface dialog, int which ) {
					switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							// "Positive" means the OK button, the user wants to do the write settings operation.
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.mivorio.dev717264.app887919" ) );
							startActivityForResult( intent, 50 );
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Canceled, don't try to set the ringtone.
							pendingRingtoneType = -1;
							pendingRingtonePosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled, don't try to set the ringtone.
					pendingRingtoneType = -1;
					pendingRingtonePosition = -1;
				}
			});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the settings screen the grant is checked again directly rather than through
		// resultCode; if granted, the pending request moves on to the storage step with the same
		// type and position.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingRingtonePosition != -1)) {
						requestStorageForRingtone(pendingRingtoneType, pendingRingtonePosition);
					}
				} else {
					// The user is not allowing us to write settings, so we can't set a ringtone.
					pendingRingtoneType = -1;
					pendingRingtonePosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}


	/**
	 * The request code is the pending sound type from requestStorageForRingtone, mapped here to
	 * the RingtoneManager type. The pending pair is cleared afterwards for every request code,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRingtoneType = -1;
		pendingRingtonePosition = -1;
	}


	/**
	 * Hands the item, the playlist folder and the type to SetRingtoneService after several checks:
	 * external storage must be mounted, the position valid and the item not a live stream, and a
	 * ringtone (unlike notification and alarm sounds) needs telephony. Each failure shows a toast,
	 * most naming the sound kind.
	 */
	private void setRingtone(int listPosition, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String s = getRingtoneTypeName(ringtoneType);
						String t = getString(R.string.unable_to_set_live_stream, s);
						Toast.makeText(this, t, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String s = getRingtoneTypeName(ringtoneType);
			String t = getString(R.string.unable_to_set_no_external_storage, s);
			Toast.makeText(this, t, Toast.LENGTH_LONG).show();
		}
	}


	private static boolean isExternalStorageMounted()
	{
		boolean isAvailable = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isAvailable = true;
		}

		return isAvailable;
	}


	/**
	 * Maps a RingtoneManager type to its display word; any other type throws, so callers must pass
	 * one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}


	/**
	 * Second step of setting a sound: ensures WRITE_EXTERNAL_STORAGE. Without it, the request is
	 * either explained first, when the platform says a rationale should be shown, or made at once,
	 * with the sound type as request code so onRequestPermissionsResult can finish it. With it,
	 * the sound is set immediately and the pending pair cleared.
	 */
	private void requestStorageForRingtone(final int whichRing, int selectedPosition) {
		pendingRingtoneType = whichRing;
		pendingRingtonePosition = selectedPosition;

		// At this point we can check for storage write permission.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested once they accept.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener( ) {
						@Override
						public void onClick(DialogInterface dialog, int which ) {
							switch ( which ) {
								case DialogInterface.BUTTON_POSITIVE:
									// Prompt the user once the explanation has been shown.
									ActivityCompat.requestPermissions(Audio460797.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Canceled, don't try to set the ringtone.
									pendingRingtoneType = -1;
									pendingRingtonePosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Canceled, don't try to set the ringtone.
							pendingRingtoneType = -1;
							pendingRingtonePosition = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						whichRing);
			}
		} else {
			// We already have permission to write the ringtone file.
			switch (whichRing) {
				case 1:
					setRingtone(selectedPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Request code 3 stands for the alarm sound.
					setRingtone(selectedPosition, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingRingtonePosition = -1;
		}
	}


	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private static String getEventName() {
		// Always yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}


	//
	// UI creation and activity lifecycle
	//


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Sets up the controls, list and playlist. Saved state restores the dialog and spinner flags,
	 * while a fresh launch reads AutoPlayTrack. With the manager idle, an expandable playlist is
	 * loaded from its saved file and arrives by broadcast; otherwise a static playlist is built
	 * from the resources and shown at once. With the manager busy, only the spinner is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460797_activity_title);

		// Inflate the music controls view stub; hide the stub if nothing was inflated.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the id from the inflated layout.
			// applyControlColors later finds the controls by R.id.music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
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

		boolean loadingInfo = false;

		// The layout must contain the list: onServiceConnected, playTrack and the receivers use
		// recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; share text uses it to name the app.
		if (toolbarTheme == -1) {
			toolbarTheme = AppTheme.getThemeId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing or loading before recreation makes the load below use a
			// maximum age of 0.
			loadingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				loadingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			trackTitleText = savedInstanceState.getString("StatusText");
			if (trackTitleText != null) {
				setTrackTitle(trackTitleText);
			}

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a rotation does not replay it.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Only start loading when the playlist manager isn't already loading.
		if (!Audio460797_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460797_track_types, R.array.Audio460797_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 milliseconds is one day, passed as the maximum age of the saved
				// playlist file.
				long maxAge = 86400000L;

				// Load right away when track info is being shown or restored.
				if (showingTrackInfo || loadingInfo) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				// The playlist can't be expanded, so load the static playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460797/playlist_216";
				// Builds the list straight from the four track resource arrays, so no manager
				// round-trip is needed.
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio460797_track_files, R.array.Audio460797_track_titles, R.array.Audio460797_track_descriptions, R.array.Audio460797_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation the saved flag is kept; on a fresh start it is recomputed from
				// the resources and the refresh action follows it.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460797_track_types, R.array.Audio460797_track_files);
			}

			if (Audio460797_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Tell the framework to use the media audio stream for volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the accent from the toolbar theme.
		applyThemeColors(-1);
	}
	// end onCreate


	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to the activity, an expandable playlist follows the manager's last status:
		// EXPANDED expands again and SAVED reloads the file with a one-day maximum age; other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460797_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();
		// List position and player state are saved each time the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}


	@Override
	public void onDestroy() {
		// Cancels any metadata fetch and drops the service reference; unbinding already happened
		// in onStop.
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Removes share and refresh when they are disabled, keeps a handle to refresh for the
		// spinner, and replays a spinner requested before the menu existed.
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu is prepared.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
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
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Repeat entries need a playlist and report unhandled without one; shuffle entries apply
		// the mode but report unhandled, so the base class also sees them.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so the refreshed list can return
				// to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio460797_activity_title);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// Service text is used only when the service is prepared and its text is not the
				// no-track placeholder; a remote current item appends its URI. Without a prepared
				// service, this list's current item is used, and the app name is the last
				// fallback.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningToText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppTheme.getAppName(this, toolbarTheme)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				if (audioService != null) {
					// Stop is reported as handled even without a service, so the base class never
					// sees it.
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
	protected Dialog onCreateDialog(int id) {
		// Creates the two managed dialogs; the framework keeps them and calls onPrepareDialog
		// before each show. The info dialog's view is kept in trackInfoView for filling and for
		// saving its scroll. Cancelling the loading dialog cancels the fetch only while a task is
		// running.
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog clears the flag so it is neither saved
								// nor refilled.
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
			case DIALOG_TRACK_INFO_LOADING:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadingTask != null) {
							loadingTask.cancel(true);
							loadingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View line;
		View heading;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Sections are filled only while showingTrackInfo is set; the OK and cancel
				// handlers clear it.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if ((title == null) || (title.length() <= 0)) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descText != null) {
							descText.setText(trackInfoDescription);
							descText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out the new
								// text.
								scrollView.post(new Runnable() {
									@Override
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
						if (descText != null) {
							descText.setVisibility(View.GONE);
						}
					}
				}// End if the dialog should be shown.
				break;
			case DIALOG_TRACK_INFO_LOADING:
				final AudioItem item = pendingItem;
				// With no pending item, removal is posted rather than done while the dialog is
				// being prepared.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_LOADING);
							}
						});
					}
					break;
				}

				// First we check for a stream.
				if (item.type.isLiveStream()) {
					// If we have seen this page and it was bad, there's no point trying to get info.
					if (!isDifferentFromLastHtml(item.uri)) {
						showTrackInfo(item, TrackMetadata.empty());
						break;
					}
					// Kept set during the fetch so a recreation restarts it.
					pendingItem = item;
					TrackInfoTask.Listener streamTarget = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata meta) {
							if (meta == null) {
								// The metadata couldn't be retrieved or parsed; pass an empty one.
								meta = TrackMetadata.empty();
							}
							showTrackInfo(item, meta);
						}
					};
					StreamInfoTask streamTask = new StreamInfoTask(streamTarget);
					loadingTask = streamTask;
					streamTask.execute(new String[]{item.uri});
					break;
				}

				// The item is not a stream, so load the metadata from the file in a task.
				pendingItem = item;

				TrackInfoTask.Listener target = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata meta) {
						showTrackInfo(item, meta);
					}
				};

				// Asset URIs are resolved inside the playlist folder, or the default folder when
				// there is no list; an empty folder leaves the URI as is. Example: folder F and
				// URI a.mp3 open F/a.mp3.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(target);
					loadingTask = assetTask;

					try {
						String assetUri = item.uri;
						String playlistFolder = playlist != null ? playlist.folder : "Audio460797/playlist_216";
						if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
							assetUri = playlistFolder + "/" + assetUri;
						}

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
					} catch (IOException e) {
						e.printStackTrace();
						loadingTask = null;
						pendingItem = null;
						if (handler != null) {
							Runnable r = new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							};
							handler.post(r);
						}
					}
				} else {
					// Any item that is neither a live stream nor an asset is fetched by URI.
					RemoteInfoTask remoteTask = new RemoteInfoTask(target);
					loadingTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				}

				break;
			default:
				break;
		}// End switch
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves what is needed to reopen the info dialog or restart its fetch, the refresh flags
		// and the title text. The scroll offset is read from the live view only while the dialog
		// shows.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitleText);
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flag set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onStart() {
		// Binds both services once per start, registers each of the three local receivers not yet
		// registered, and refreshes the seek bar so the screen shows playback that changed while
		// it was stopped.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind before onServiceConnected has run; both services are
		// bound under the same guard.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateSeekBar();
	}


	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving, cancels the cache
		// sync, unbinds both services, unregisters the receivers and drops cached views so they
		// are looked up again.
		super.onStop();

		if (playlistExpandable && !Audio460797_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Both connections are unbound together because onStart binds them together; unbindService
		// throws IllegalArgumentException for a connection that is not bound, so binding and
		// unbinding must stay paired.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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
		hideRefreshProgress();
	}


	private CacheSyncTask syncTask;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate; the receivers are registered on it in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private TextView totalTimeView;
	/**
	 * onStop nulls the title view and seek bar; setTrackTitle and updateSeekBar find them again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;

	/**
	 * Compares each playlist item's cache record with the files on disk, in the background.
	 * Downloaded flags are cleared for missing files or a disabled cache, and DOWNLOADED states
	 * are confirmed or reset to NONE. With auto-download on, queued items are queued again.
	 * Playing or streaming marks move to STOPPED except on the service's current item, which gets
	 * PLAYING, STREAMING or PAUSED. The result says whether anything changed, so the UI redraws
	 * once.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio460797 activity;

		// Background thread
		@Override
		protected final Object doInBackground(Object[] params) {
			// The task reads activity fields from its worker thread; activity must be set before
			// execute.
			Playlist list = activity.playlist;
			boolean changed = false;

			if ((list != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean hasCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of a real current track.
					AudioItem current = hasCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// isCancelled is checked on every item, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemUri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (activity.cacheService.hasCacheItem(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

							// Example: a record marked downloaded whose file was deleted is
							// unmarked and counted as a change.
							if (cacheItem.downloaded) {
								// Unmark downloaded files that are no longer present.
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(itemUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Marked as downloaded; check whether the file is actually present.
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(itemUri, true);
								} else {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Only QUEUED items that are downloadable and not live streams are
							// queued again.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!hasCurrent || !isCurrent)) {
								// Change the item status to indicate it's stopped.
								activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (hasCurrent && isCurrent) {
							// This is the current item.
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else {
								// Neither playing nor paused: the current item's state is left as
								// it is.
								continue;
							}
							activity.cacheService.setItemStatus(itemUri, newState);
							changed = true;
						}
					}
				} else {
					// Without a playback service only the downloaded flags and DOWNLOADED states
					// are checked; play states stay untouched.
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String itemUri = item.uri;
						if (activity.cacheService.hasCacheItem(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
							if (cacheItem.downloaded) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemDownloaded(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(itemUri, true);
								} else {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		// Cancelled by the UI.
		@Override
		protected final void onCancelled() {
		}

		// UI thread.
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task or no change skips
			// the redraw.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
