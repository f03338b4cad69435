/*
 * Drives an audio playlist screen. It shows tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in a control bar.
 * Playlists are either built directly from resource arrays or loaded and expanded by
 * Audio460682_PlaylistManager. PlaylistManagerReceiver turns that manager's local broadcasts into
 * a new playlist, which syncServicePlaylist hands to the playback service. Commands leave as
 * intents started on the services, and state returns through AudioServiceReceiver broadcasts and a
 * one-second seek bar poller. Bindings and receivers exist only between onStart and onStop, so
 * service references are null-checked before use.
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
 * Serves as click listener for the control bar buttons and as PlaylistAdapter's item-click and
 * context-menu callback, so row taps and long presses arrive here carrying a playlist position.
 */
public class Audio460682 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	
	private PlaylistLoader pendingCache;
	
	/**
	 * Set in cacheConnection.onServiceConnected and null until the cache binding completes. While
	 * it is null, the context menu's download and delete actions start AudioCacheService with an
	 * intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	
	private boolean cacheBound = false;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;

	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
	 * compared against the no_track string to decide whether a title may be overwritten, and it
	 * survives recreation under the "StatusText" key.
	 */
	private String statusText;
	
	private SeekBar seekBar;
	
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a non-null value means it is
	 * currently registered with broadcastManager.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry. All of them start true, and no code in this
	 * class assigns them.
	 */
	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;
	
	private boolean alarmEnabled = true;
	
	private boolean contextShareEnabled = true;
	
	private boolean shareMenuEnabled = true;

	/**
	 * Follows the same register-in-onStart, unregister-in-onStop lifecycle as the other receivers;
	 * null means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Tint for the play, pause, previous and next icons and for the time and title texts.
	 * applyThemeColors overwrites it from the toolbar theme when that theme attribute resolves,
	 * and otherwise this initial value stays.
	 */
	private int activeColor = 0xdfffffff;
	
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
	 * from activeColor and the toolbar theme.
	 */
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * On API 23 and later, writing system sound settings needs the user-granted WRITE_SETTINGS
	 * access, which Settings.System.canWrite reports. Earlier releases grant it at install time,
	 * so this returns true there.
	 */
	private boolean canSetAsSound() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
				android.provider.Settings.System.canWrite(this) :
					true;
	}
	
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
	 * service counts as having a phone, so the ringtone entry is not hidden just because the
	 * lookup failed.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * A theme value of -1 leaves backgroundColor and the control bar background unchanged. The
	 * layout value is passed on to applyThemeColors, where -1 means "derive the colors from the
	 * toolbar theme".
	 */
	@Override
	protected final void applyColors(int theme, int layout) {
		if (theme != -1) {
			backgroundColor = theme;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(layout);
	}
	
	/**
	 * With -1, the toolbar theme's text color becomes activeColor; when the theme attribute
	 * resolves to 0, activeColor keeps its previous value. inactiveColor starts equal to
	 * activeColor and is replaced by the theme's secondary color when the theme resolves. Every
	 * view is looked up and null-checked because the control bar comes from a ViewStub that may
	 * not have inflated.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies the current blinkVisible value and then flips it, so consecutive ticks
		// alternate between shown and hidden. stopTimeBlink forces the view visible again once
		// blinking ends.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * The metadata fetch currently running for the track info dialog. It is cleared in
	 * showTrackInfo once a result arrives, and cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * These strings are the contents of the track info dialog. showTrackInfo sets them,
	 * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
	 * recreation so the dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoDescription;
	
	String trackInfoShoutcast;
	
	/**
	 * The item whose information is being fetched. onPrepareDialog for GETTING_INFO_DIALOG starts
	 * a fetch only when this is non-null, and it is saved as a parcelable so a rotation mid-fetch
	 * restarts the fetch in the new instance.
	 */
	AudioItem pendingTrackInfoItem;
	
	int trackInfoScrollY;
	
	/**
	 * Restored from saved state and compared in isNewHtml. When a live stream's uri equals this
	 * value, onPrepareDialog skips the network fetch and shows the dialog with empty metadata.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
	 * onCreate also reads it to request a fresh playlist load (max age 0) instead of accepting a
	 * one-day-old save.
	 */
	boolean showingTrackInfo;
	
	/**
	 * A null value is never new. With lastBadHtml null, any non-null uri counts as new; with
	 * lastBadHtml equal to the uri, the result is false.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;

	/**
	 * When true, whichever of bindPlaylistAdapter and onServiceConnected runs with both a playlist
	 * and a service present plays track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * The playlist shown in the list. When the service already holds the same playlist, this field
	 * is replaced by the service's own instance, so current index and modes are shared with the
	 * service rather than copied.
	 */
	private Playlist playlist;

	/**
	 * Resolved from AppTheme in onCreate when still -1; used only to look up the app name for
	 * share text.
	 */
	int playerType = -1;
	
	// set when the refresh progress should start once the refresh menu item exists
	private boolean refreshing;
	
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * restored from saved state.
	 */
	private boolean needRefresh;
	
	/**
	 * Non-null only after onCreateOptionsMenu ran with needRefresh set. While it is null,
	 * startRefreshing only records the request in refreshing.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * True when the track resource arrays need expansion by the playlist manager. It switches
	 * onCreate to the load path, and makes onRestart reload and onStop save the playlist through
	 * the manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set when the activity instance is being retained across a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean wasRetained;
	
	/**
	 * Static, so all instances share one gate; shouldShowAds consults it.
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
	
	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String eventName() {
		String tag = ("Audio");
		return tag.toLowerCase() + "_event";
	}
	
	/**
	 * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog for the managed
	 * dialogs.
	 */
	private static final int TRACK_INFO_DIALOG = 2, GETTING_INFO_DIALOG = 3;
	
	private int backgroundColor;

	/**
	 * Pending sound type: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It must survive the
	 * asynchronous permission dialogs and the settings screen. It doubles as the
	 * requestPermissions request code, which is why onRequestPermissionsResult switches on 1 to 3.
	 */
	private int pendingPermissionType = -1;
	
	/**
	 * Playlist position the pending sound request refers to, or -1. It is reset together with
	 * pendingPermissionType whenever a request is declined or completed.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Both buttons report to the same click listener, so that listener must branch on its which
	 * argument. Dismissing with back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onOkListener)
		.setNegativeButton(android.R.string.cancel, onOkListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}
	
	/**
	 * Records the pending request and explains why system settings access is needed. OK opens the
	 * system write-settings screen with request code 50; onActivityResult then rechecks
	 * canSetAsSound and resumes with setAsSoundWithPermission. Any other outcome clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		String rationale = getString(R.string.write_settings_permission_request);
		showConfirmDialog(rationale,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							Intent action = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open directly on this
							// app's entry instead of a list of all apps.
							action.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
							startActivityForResult(action, 50);
							break;
						case android.content.DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Second gate of the sound chain, after write-settings access: external storage write
	 * permission. Without it, a rationale dialog or a direct system request is shown, and the
	 * result arrives in onRequestPermissionsResult. With it granted, the type maps straight to a
	 * RingtoneManager constant. For example, group 2 on position 5 calls setTrackAsSound(5,
	 * TYPE_NOTIFICATION) and then clears the pending values.
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				String rationale = getString(R.string.file_save_permission_request);
				showConfirmDialog(rationale,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
							        // The request code is the pending sound type, so the
							        // permission result can be mapped back to ringtone,
							        // notification or alarm.
							        ActivityCompat.requestPermissions(Audio460682.this,
							                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							                pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                pendingPermissionType);
			}
		} else {
			// Permission has already been granted
			switch (type) {
			case 1:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService through the local
	 * broadcast manager while the activity is started.
	 */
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
	 * Clears the pending item and task first, so cancelling the progress dialog afterwards cannot
	 * cancel a finished fetch. The UI work is posted to the handler, which runs on the thread that
	 * created the activity. With metadata, the title gains the song title after two line
	 * separators, and a five-line block lists status, listeners, peak, maximum and bitrate.
	 * Artist, album and year are blanked so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		pendingTrackInfoItem = null;
		infoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_INFO_DIALOG);
					String metadata = "";
					// A null result and the value from TrackMetadata.empty(), compared with ==,
					// both fall back to the bare item title and an empty metadata block.
					if (info == null || info == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						metadata = sb.toString();
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog reads the fields assigned just above, so they must be set
					// before this call.
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Shuffle on tints the icon with activeColor. Sequential and any other mode reset the icon and
	 * use inactiveColor; the default branch returns after applying the tint itself.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = inactiveColor;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, shuffling each
	 * when SHUFFLE is chosen. Then it stores the mode name under PLAYLIST_MODE with a synchronous
	 * commit, which getShuffleMode reads back first, and shows the toast if text was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or
				// hasSameOrder reports a different order, so a list already matching the freshly
				// shuffled local one is left as it is.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
	 * activeColor, and ALL_TRACKS shows the plain icon in activeColor. The tint applied after the
	 * switch is the one that remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = inactiveColor;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Pushes the mode to the service first, then to the local playlist, then persists it under
	 * REPEAT_MODE. getRepeatMode therefore returns the new value immediately, even when no
	 * playlist exists.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Each menu item's id is the playlist position and its group id is the action.
	 * onCreateItemContextMenu adds groups 1 to 4 and 6; groups 11 to 19 cover cache and playback
	 * actions. A position of -1, or any unhandled group, falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				processed = true;
				// The three sound groups share one chain: missing write-settings access first
				// routes through the settings screen, and only then does the storage-permission
				// step run.
				if (ringtoneEnabled) {
					if (canSetAsSound()) {
						setAsSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				processed = true;
				if (notificationEnabled) {
					if (canSetAsSound()) {
						setAsSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				processed = true;
				if (alarmEnabled) {
					if (canSetAsSound()) {
						setAsSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				processed = true;
				// The share text comes from describeTrack. When it is empty, a "listening to" line
				// with the app name is used. A missing playlist or item produces a long toast
				// instead of a share intent.
				if (contextShareEnabled) {
					int message = -1;
					Intent emailIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String share = describeTrack(audioItem);
							if (share.length() == 0) {
								String activityName = AppTheme.getAppName(this, playerType);
								share = getString(R.string.listening_to, activityName);
							}
							emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("text/plain");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
						} else {
							message = R.string.error_could_not_get_selected_item;
						}
					} else {
						message = R.string.error_no_playlist;
					}
					if (emailIntent != null) {
						startActivity(emailIntent);
					} else if (message != -1) {
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case 6: {
				processed = true;
				AudioItem item0 = (playlist != null) ? playlist.getItem(position) : null;
				if (item0 != null) {
					pendingTrackInfoItem = item0;
					showDialog(GETTING_INFO_DIALOG);
				}}
				break;
			// Download-then-play for downloadable, non-live items. It builds a PLAY intent for
			// AudioService carrying the index, player type 0, playlist id, manager prefix and
			// title. It also wraps a playlist reload intent as a PendingIntent inside it, so
			// playback can rebuild the playlist once the download finishes. Fresh IdGenerator
			// request codes keep these PendingIntents from matching and replacing earlier ones.
			case 11: {
				processed = true;
				AudioItem item0 = (playlist != null) ? playlist.getItem(position) : null;
				if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
					int singleDlRequestCode = IdGenerator.next();
					Playlist playlist1 = playlist;
					String title;
					String uri;
					title = item0.title;
					uri = item0.uri;
					Intent audioIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
					audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
					audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					if (playlist1 != null) {
						audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", playlist1.id);
					}
					audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460682_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
					}
					Intent managerIntent = Audio460682_PlaylistManager.createLoadIntent(this, "Audio460682_playlist.json");
					audioIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, singleDlRequestCode, audioIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise the same uri,
						// autoplay flag and PendingIntent travel in a DOWNLOAD intent to
						// AudioCacheService.
						if (cacheService != null) {
							cacheService.download(uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", uri);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						String tagStr = eventName();
						String text = getString(R.string.Audio460682_activity_title);
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}}
				break;
			// Queues a download with autoplay off, again only for downloadable, non-live items,
			// either through the bound service or through a DOWNLOAD intent.
			case 12: {
				processed = true;
				AudioItem item0 = (playlist != null) ? playlist.getItem(position) : null;
				if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
					Intent cacheIntent;
					if (cacheService != null) {
						cacheService.queueDownload(item0.uri);
					} else {
						cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item0.uri);
						cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}}
				break;
			// Cancelling needs a bound cache service; unlike the download and delete cases, there
			// is no intent path here.
			case 13: {
				processed = true;
				AudioItem item0 = (playlist != null && cacheService != null) ? playlist.getItem(position) : null;
				if (item0 != null) {
					cacheService.cancelDownload(item0.uri);
				}}
				break;
			case 14:
			case 15: {
				processed = true;
				playTrack(position);
				String tagStr = eventName();
				String text = getString(R.string.Audio460682_activity_title);
				}
				break;
			// Acts only when the chosen row is the current track of the playlist the service is
			// playing. startPosition is reset and autoplay is turned off before the pause intent
			// is sent.
			case 16: {
				processed = true;
				// pause
				boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}}
				break;
			case 17: {
				processed = true;
				// stop
				boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent haltIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(haltIntent);
				}}
				break;
			// When the chosen row is the one playing, the service seeks to 0. With a bound cache
			// service, the stored size for that uri is reset to 0 whether the row is playing or
			// not. The list is redrawn only if one of these happened.
			case 18: {
				processed = true;
				// rewind to the start
				boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean shouldRefresh = false; 
				if (audioService != null && playlist != null) {
					if (isPlaying) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						shouldRefresh = true;
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
					} else if (cacheService != null) {
						shouldRefresh = true;
						cacheService.setItemSize(playlist.getUri(position), 0);
					}
				}
				if (shouldRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}}
				break;
			// Deletes the cached copy, either directly on the bound service or through a DELETE
			// intent when it is not bound.
			case 19: {
				processed = true;
				AudioItem item0 = (playlist != null) ? playlist.getItem(position) : null;
				if (item0 != null) {
					Intent cacheIntent;
					if (cacheService != null) {
						cacheService.deleteCache(item0.uri);
					} else {
						cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", item0.uri);
						startService(cacheIntent);
					}
				}}
				break;
			}
		}
		if (!processed) {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Everything is ignored unless the activity's playlist is the one the service holds, so
	 * playback started from another playlist does not drive this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, since valueOf throws
				// otherwise. Playing restarts the position display, Paused starts the blink, and
				// Stopped and Preparing both zero the seek bar and time.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Playing:
					refreshPlaybackState();
					updatePlayPauseButtons(true);
					stopTimeBlink();
                    break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // A stop clears the title unless it already shows the no_track text, which is
                    // left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
                default:
                    break;
				}
				// Rows show per-track playback state, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekTime = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTime);
					setCurrentTime(TimeFormatter.format(seekTime));
				}
			} else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}

		}

	}

	/**
	 * True only for MEDIA_MOUNTED. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and therefore
	 * fails this check.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Accepts only the alarm, notification and ringtone constants and throws
	 * IllegalArgumentException for any other type. Callers in this class pass only those three.
	 */
	private String getSoundTypeLabel(int soundType) {
		int stringResourceId;
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			stringResourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringResourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringResourceId);
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * for ringtones a phone present. The first failing check shows a long toast. Only when all
	 * pass is SetRingtoneService started with the item, the playlist folder and the type. For
	 * example, index -1 fails isValidIndex and reports that the selected item could not be found.
	 */
	private void setTrackAsSound(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index))
						? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// show error 
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// hands the new playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a playlist, Playlist.prepare runs first and the new
		// list's current index is aligned with the service. If the service playlist matches the
		// field playlist, no alignment happens. If it is a different playlist from the new one,
		// the method returns and the service keeps its own playlist. The service's player state is
		// copied onto the new list before the hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only while it still points at the
					// service's current item. Otherwise the item is searched in the new list,
					// first by indexOf and then by uri. For example, item X at 3 before and at 5
					// after gives index 5; an item not found in either search gives -1, and the
					// index is left unset.
					int i = audioServicePlaylist.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							i = newPlaylist.indexOf(item);
							if (i == -1) {
								i = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, keep the previous repeat and
	 * shuffle modes, sync it to the service, rebind the list and redraw the indicators. LOADED
	 * also saves and refreshes the playback display, while EXPANDED ends the refresh spinner.
	 * NOT_LOADED falls back to expanding from resources, and an ERROR status of ERROR_EXPANDING
	 * also ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced. It is false when there is no
				// service, or when the service holds a different playlist from the old one; a
				// service with no playlist, or with the same one, gets the new list. For example,
				// a service playing another playlist gives false.
				boolean shouldUpdateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the field changes, because the getters fall back to
				// the current playlist's fields when preferences are unavailable.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist mgrPl = Audio460682_PlaylistManager.getCurrentPlaylist();
				if (mgrPl != null) {
					playlist = mgrPl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackState();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							// Resumes the blink when the reloaded playlist is the one the service
							// has paused on.
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, expansion from the resource arrays rebuilds it;
				// that path ends with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldUpdateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist mgrPl = Audio460682_PlaylistManager.getCurrentPlaylist();
				if (mgrPl != null) {
					playlist = mgrPl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshing();
			} else if ("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * On connect: stores the service, refreshes the display and starts the blink if this playlist
	 * is paused. If the service already holds a non-empty playlist that is the same playlist, the
	 * activity adopts the service's instance so index and modes are shared; if the service holds
	 * no tracks, it receives ours. A requested autoplay index plays only when the service is
	 * stopped, or paused on a different playlist, so an ongoing session is not interrupted.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			//get service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackState();
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					AudioService.PlaybackState status = audioService.getState();
					if (status == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayIndex);
					}
					// The launch index is consumed once, whether or not it played, so a later
					// reconnect does not restart the track.
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, calls switchCache and mergeAndDelete with the two cache file names, then starts
	 * a CacheSyncTask. The task therefore reconciles the playlist against the cache state those
	 * calls leave behind. On disconnect, only the flags are cleared; a running task is cancelled
	 * in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			//get service
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460682_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio460682.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCache = null;
		}
	};

	/**
	 * Polls the service once a second while it is playing and stops reposting once it is not;
	 * refreshPlaybackState starts it again. A position of -1 shows 0:00, and the -1 progress is
	 * clamped to 0 by ProgressBar. Posting through the seek bar runs each update on the UI thread.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seconds = audioService.getCurrentPosition();
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						seekBar.setProgress(seconds);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1 * 1000);
					}
				}
			}
		}
	};
	
	private AudioService audioService;
	
	private boolean serviceBound = false;

	/**
	 * Created with the activity on its thread and used to move task callbacks and dialog removal
	 * back onto that thread.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1 means
	 * no autoplay.
	 */
	private int autoPlayIndex = -1;
	
	/**
	 * Set when bindService is called and cleared in onStop. It stops onStart from binding twice
	 * before the connection reports, and lets onStop unbind even when onServiceConnected never
	 * ran.
	 */
	private boolean bindRequested = false;
	
	/**
	 * With the refresh item present, its action view is expanded at once. Otherwise refreshing
	 * stays true, so onCreateOptionsMenu, or the saved state across recreation, can start it
	 * later.
	 */
	private void startRefreshing() {
		MenuItem action = refreshMenuItem;
		if (action != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(action);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}
	
	/**
	 * Collapses the refresh action view if the menu exists and always clears the deferred flag.
	 */
	private void stopRefreshing() {
		MenuItem action = refreshMenuItem;
		if (action != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(action);
        }
		refreshing = false;
	}
	
	/**
	 * The seek bar is looked up on every call because onStop nulls it. While the service holds
	 * this playlist, the bar is enabled and, once prepared, gets its max, position, total time and
	 * poller; a user-drag listener is attached each time. Otherwise every control returns to its
	 * idle state and the title shows no_track.
	 */
	private void refreshPlaybackState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				} else {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service's now-playing text replaces the title only when no title is
					// shown yet or it reads no_track, so error messages and other status text stay
					// visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seconds = audioService.getCurrentPosition();
					if (seconds != -1) {
						seekBar.setProgress(seconds);
						setCurrentTime(TimeFormatter.format(seconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1 * 1000);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek the service. Programmatic progress from the poller
						// and broadcasts arrives with fromUser false, so it never loops back into
						// seekTo.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}
	
	/**
	 * The manager reads the static current playlist, so that playlist must be set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.action.SAVE", null, this, Audio460682_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460682_playlist.json");
		Audio460682_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private TextView trackTitleView;

	private TextView currentTimeView;
	
	private TextView totalTimeView;

	/**
	 * The view is looked up lazily and cached; a null lookup just skips the update.
	 */
	private void setCurrentTime(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}
	
	private void setTotalTime(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}
	
	/**
	 * The text is recorded in statusText before the view check, so saved state and later
	 * comparisons see it even when the control bar is absent.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * The pause button shows only when playing and the service holds this playlist; in every other
	 * case the play button shows instead. Exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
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
	
	/**
	 * One Toast is reused, so rapid shuffle or repeat toggles replace the visible text instead of
	 * queuing several toasts; empty or null messages are ignored.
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
	
	private Toast toast = null;
	
	private boolean blinkVisible = false;
	
	/**
	 * Stopping also forces the time visible, so ending the blink on an off tick does not leave it
	 * hidden.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reports whether the service holds this playlist, not whether it is sounding: paused or
	 * stopped on this playlist still gives true.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri for
	 * remote items, uses the uri alone when there is no title, and wraps the result in the
	 * listening_to string. For example, title "Song", artist "Band", year "1999" and no album give
	 * "Song (Band, 1999)".
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean bAlbum = (album != null && album.length() > 0);
				boolean bArtist = (artist != null && artist.length() > 0);
				boolean bYear = (year != null && year.length() > 0);
				if (bAlbum || bArtist || bYear) {
					title += " (";
					if (bAlbum) {
						title += album;
						if (bArtist) {
							title += ", " + artist;
						}
						if (bYear) {
							title += ", " + year;
						}
					} else if (bArtist) {
						title += artist;
						if (bYear) {
							title += ", " + year;
						}
					} else if (bYear) {
						title += year;
					}
					title += ")";
				}
				description = title;
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * The maximum age is given in milliseconds; callers pass 86400000, one day, or 0. The manager
	 * replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.action.LOAD", null, this, Audio460682_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460682_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Seeds the manager with a built, named playlist that carries the current modes and owner
	 * class. It then passes the four resource array ids, asks the manager to save after expanding,
	 * and shows the refresh indicator until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460682_PlaylistManager.class);
		
		Playlist.PlaylistExpander params = new Playlist.PlaylistExpander(this);
		params.name = "Audio460682/playlist_121";
		params.source = Playlist.PlaylistSource.AUTOMATIC;
		params.shuffleMode = getShuffleMode();
		params.repeatMode = getRepeatMode();
		params.ownerClassName = getClass().getName();
        Audio460682_PlaylistManager.setCurrentPlaylist(params.build());

		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460682_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460682_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460682_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460682_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460682_playlist.json");
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. Like onServiceConnected, it consumes a pending autoplay once both a playlist and a
	 * service exist, playing only when the service is stopped, or paused on another playlist.
	 */
	private void bindPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460682));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				if (autoPlayIndex >= 0) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isPlaying)) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
				} else {
					if (!pendingAutoPlay) {
						return;
					}
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isPlaying)) {
						playTrack(0);
					}
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * On return from the background, an expandable playlist is re-read according to the manager's
	 * status: EXPANDED expands again, SAVED loads the saved copy if under a day old, and any other
	 * status leaves it untouched.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460682_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadShuffleMode defaults to SEQUENTIAL when the key is absent, so the playlist, service and
	 * constant fallbacks apply only if no preferences object is returned.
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
	 * Same precedence as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, then the
	 * playlist, then the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService  != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant; the
	 * OFF default applies only when the key is missing.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
	
	/**
	 * Uses the activity's own preferences file, separate from the player preferences, and scrolls
	 * to the saved first row, or row 0 when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
	 * state and current index, using a synchronous commit during onPause.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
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
	 * Moves the playlist cursor first, then takes the item from the adapter, so the position
	 * refers to adapter order. Without an item or a service, only the cursor moves. Otherwise the
	 * service receives the playlist and a PLAY intent, the title view is re-looked up later, and
	 * the service is bound with that intent if no binding exists yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				(AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}
	
	/**
	 * Negative positions are ignored; any other row is played directly.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			String tagStr = eventName();
			String textStr = getString(R.string.Audio460682_activity_title);
		}
	}
	
	/**
	 * The position becomes each item's id and the action its group, matching the switch in
	 * onContextItemSelected. Track info is offered only when the item exists, and the ringtone
	 * entry also needs hasPhone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Previous and next are forwarded to the service only while it holds this playlist. Otherwise
	 * just the local cursor moves and the list redraws. Shuffle toggles between SEQUENTIAL and
	 * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 when there is no playlist.
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					String tagStr = eventName();
					String textStr = getString(R.string.Audio460682_activity_title);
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
				if (isPlaylistPlaying()) {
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
				if (isPlaylistPlaying()) {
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
		return getString(R.string.Audio460682_activity_title);
	}
	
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
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves the list position on every pause and clears the retained mark set for configuration
	 * changes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		wasRetained = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Share is pinned to the action bar with its icon when enabled and removed otherwise. The
	 * refresh item is kept only when needRefresh is set; a refresh requested before the menu
	 * existed starts here. Without needRefresh, refreshMenuItem is nulled so later refresh calls
	 * only set the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (action != null) {
					action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Share prefers the service's now-playing text while it is prepared, appending the uri for
	 * remote items, and otherwise describes the playlist's current item; empty text becomes the
	 * app name line. The shuffle items leave processed false, so the superclass also receives
	 * them. The repeat items act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.share:
			String title = "";
			if (audioService != null && audioService.isPrepared()) {
				String heading = audioService.getNowPlayingText();
				if (heading != null && heading.length() > 0 && !heading.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, heading);
				}
				AudioItem item0 = audioService.getCurrentItem();
				if (item0 != null && item0.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item0.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}
			}
			if (title.length() == 0) {
				String activityName = AppTheme.getAppName(this, playerType);
				title = getString(R.string.listening_to, activityName);
			}
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			startActivity(emailIntent);
			processed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			String tagStr = eventName();
			String textStr = getString(R.string.Audio460682_activity_title);
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent haltIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(haltIntent);
			}
			processed = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		}
		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}
	
	/**
	 * Runs each time the menu opens and checks the submenu entries that match the current shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
	
	/**
	 * Managed dialogs are built once per id until removeDialog drops them. The track info dialog's
	 * OK and cancel handlers clear showingTrackInfo. Cancelling the progress dialog cancels the
	 * running fetch, forgets the pending item and removes the dialog, so the next showDialog
	 * builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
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
		case GETTING_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_INFO_DIALOG);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For track info, each section's heading, rule and text are shown only when its value is
	 * non-empty and hidden otherwise. The description section also restores the saved scroll
	 * offset, posted so it applies after layout. For the progress dialog, the matching fetch is
	 * chosen and started here, on every show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView heading = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (heading != null) {
					heading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading2 = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading2 != null) {
						heading2.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading2 != null) {
						heading2.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading2 = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading2 != null) {
						heading2.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading2 != null) {
						heading2.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading2 = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading2 != null) {
						heading2.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading2 != null) {
						heading2.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading2 = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading2 != null) {
						heading2.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading2 != null) {
						heading2.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading2 = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading2 != null) {
						heading2.setVisibility(View.VISIBLE);
					}
					if (rule != null) {
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run()    { 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading2 != null) {
						heading2.setVisibility(View.GONE);
					}
					if (rule != null) {
						rule.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_INFO_DIALOG) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams are fetched with StreamInfoTask unless their uri equals
				// lastBadHtml, in which case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask asyncTask = new StreamInfoTask(new TrackInfoLoadedCallback0(this, item));
						infoTask = asyncTask; 
						asyncTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener callback =
							new TrackInfoLoadedCallback1(this, item);
					if (item.isAsset()) {
						AssetInfoTask asyncTask = new AssetInfoTask(callback);
						infoTask = asyncTask; 
						try {
							String path, uri = item.uri;
							// Asset path example: folder "Audio460682/playlist_121" with uri
							// "a.mp3" opens "Audio460682/playlist_121/a.mp3"; an empty or null
							// folder opens the uri alone.
							String pathToFolder = playlist != null ? playlist.folder : "Audio460682/playlist_121";
							path =
									(pathToFolder != null && !"".equals(pathToFolder))
									? pathToFolder + "/" + uri
											: uri;
							asyncTask.execute(getAssets()
									.openFd(path));
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						RemoteInfoTask asyncTask = new RemoteInfoTask(callback);
						infoTask = asyncTask; 
						asyncTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example after a cancel, the progress dialog is removed
				// through a post instead of starting a fetch.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_INFO_DIALOG);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Captures the item at fetch time, so the dialog shows the track that was asked about even if
	 * the selection changes meanwhile.
	 */
	private class TrackInfoLoadedCallback0 implements TrackInfoTask.Listener {

		private Audio460682 activity;
		
		private AudioItem item;
		
		public TrackInfoLoadedCallback0(Audio460682 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackMetadata info) {
			activity.showTrackInfo(item, info);
		}
		
	}
	
	/**
	 * Same forwarding as TrackInfoLoadedCallback0, used for asset and remote fetches.
	 */
	private class TrackInfoLoadedCallback1 implements TrackInfoTask.Listener {

		private Audio460682 activity;
		
		private AudioItem item;
		
		public TrackInfoLoadedCallback1(Audio460682 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackMetadata info) {
			activity.showTrackInfo(item, info);
		}
		
	}
	
	/**
	 * Request code 50 returns from the write-settings screen. If access is now granted and a
	 * request is still pending, the sound chain resumes at the storage-permission step; otherwise
	 * the pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canSetAsSound()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types set in setAsSoundWithPermission. An empty result
	 * array, as on cancellation, or a denial does nothing. The pending values are cleared
	 * afterwards for every request code, including those passed to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
			}
        }
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The control bar stub is inflated before the buttons are looked up, since they live inside
	 * it. Saved state is restored next, and the launch intent is read only on a fresh start. Then
	 * the playlist comes from one of three paths: a manager load for expandable tracks, a direct
	 * build from resource arrays when no load is running, or waiting for the manager's broadcast
	 * while it is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460682_activity_title);
		
		ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
		if (layoutStub != null) {
			layoutStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep whatever id its own layout assigns.
			layoutStub.setInflatedId(View.NO_ID);
			if (layoutStub.inflate() == null) {
				layoutStub.setVisibility(View.GONE);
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
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setOnClickListener(this);
		}
		ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without null checks elsewhere, so the content layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ((playerType == -1)) {
			playerType = (AppTheme.getThemeId(this));
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		if (!Audio460682_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio460682_track_types, R.array.Audio460682_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A track info dialog that is open or pending forces a max age of 0; otherwise a
				// save under one day old may be reused.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander params = new Playlist.PlaylistExpander(this);
				params.name = "Audio460682/playlist_121";
				Playlist.PlaylistExpander tracks = params.addTracks(this, R.array.Audio460682_track_files, R.array.Audio460682_track_titles,
								R.array.Audio460682_track_descriptions, R.array.Audio460682_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				bindPlaylistAdapter();
			}
		} else {
			// On recreation, expandability and needRefresh already came from saved state, so they
			// are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio460682_track_types, R.array.Audio460682_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio460682_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		lastRotation = display.getRotation();
    	}
    	applyThemeColors(-1);
	}
	
	private int lastRotation = -1;

	/**
	 * Cancels the fetch, drops the service reference and stops the blink; unbinding and receiver
	 * removal already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Both services are bound once per start cycle; bindRequested keeps a second onStart from
		// binding again before the connection reports.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The three receivers are registered with LocalBroadcastManager, so only broadcasts sent
		// inside this process reach them, and each is registered at most once.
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
    	if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
    	}
		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev717264.app887919.Audio460682.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}
		refreshPlaybackState();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both connections and unregisters all receivers. Cached title and seek bar views are
	 * dropped so they are looked up again, and the refresh indicator is collapsed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio460682_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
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
		stopRefreshing();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog scroll offset is captured only while the
	 * track info dialog is showing; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					int i = scrollView.getScrollY();
					trackInfoScrollY = i;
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
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * A background pass over the playlist that reconciles cache records with files on disk and
	 * with playback. A downloaded flag whose file is missing, or with caching disabled, is
	 * cleared, and a DOWNLOADED state is confirmed or reset to NONE. The result is true when any
	 * record changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio460682 activity;
		
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean result = false;
	    	if (activity.playlist != null &&
	    			activity.cacheService != null) {
	        	boolean cacheFiles = CacheSettings.isCacheEnabled();
	        	boolean autoCache = CacheSettings.isAutoDownloadEnabled();
	    		if (activity.audioService != null) {
	    			boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	    			// When another playlist is playing, the comparison item comes from
	    			// AudioItem.empty(), so it is not the playing item's own record.
	    			AudioItem playingItem = isPlaylistPlaying ?
	    					activity.audioService.getCurrentItem() : AudioItem.empty();
	            	int n = activity.playlist.size();
	            	for (int i = 0; i < n; i++) {
	            		if (isCancelled()) {
	            			break;
	            		}
	            		AudioItem item = activity.playlist.getItem(i);
	            		if (item != null) {
	                		String uri = item.uri;
	                		boolean thisIsBeingPlayed = item.isSameAs(playingItem);
	                    	if (activity.cacheService.hasCacheItem(uri)) {
	                        	CacheItem metaInfo = activity.cacheService.getCacheItem(uri);
	                        	if (metaInfo.downloaded) {
	                        		boolean haveCache = false;
	                        		// With caching disabled, haveCache stays false, so every
	                        		// downloaded record is marked not downloaded.
	                        		if (cacheFiles) {
	                        			String cacheLocation;
	                        			if (activity.cacheService != null &&
	                        					(metaInfo != null &&
	                        					(cacheLocation = metaInfo.fileName) != null &&
	                        					cacheLocation.length() > 0) &&
	                        					new File(activity.cacheService.getItemPath(cacheLocation)).exists()) {
	                        				haveCache = true;
	                        			}
	                        		}
	                        		if (!haveCache) {
	                        			activity.cacheService.setItemDownloaded(uri, false);
	                        			result = true;
	                        		}
	                        	} else if (metaInfo.state == CacheItem.CacheState.DOWNLOADED) {
	                        		boolean haveCache = false;
	                        		if (cacheFiles) {
	                        			String cacheLocation;
	                        			if (activity.cacheService != null &&
	                        					(metaInfo != null &&
	                        					(cacheLocation = metaInfo.fileName) != null &&
	                        					cacheLocation.length() > 0) &&
	                        					new File(activity.cacheService.getItemPath(cacheLocation)).exists()) {
	                        				haveCache = true;
	                        			}
	                        		}
	                        		if (haveCache) {
	                        			activity.cacheService.setItemDownloaded(uri, true);
	                        		} else {
	                        			activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                        		}
	                        		result = true;
	                        	}
	                        	CacheItem.CacheState status = metaInfo.state;
	                        	// With auto-download on, QUEUED items are queued again, except
	                        	// live streams and non-downloadable items. PLAYING or STREAMING
	                        	// marks left on items that are not currently playing become
	                        	// STOPPED.
	                        	if (autoCache &&
	                        			status == CacheItem.CacheState.QUEUED) {
	                    			if (item.isDownloadable()) {
	                        			if (!item.type.isLiveStream()) {
	                            			activity.cacheService.queueDownload(item.uri);
	                        			}
	                    			}
	                        	} else if ((status == CacheItem.CacheState.PLAYING ||
	                        			status == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !thisIsBeingPlayed)) {
	                    			activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	                        		result = true;
	                        	}
	                    	}
	                        // The item now playing gets STREAMING or PLAYING to match the service,
	                        // or PAUSED while paused.
	                        if (isPlaylistPlaying && thisIsBeingPlayed) {
	                        	if (activity.audioService.isPlaying()) {
	                        		activity.cacheService.setItemStatus(uri,
	                        				activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
	                        		result = true;
	                        	} else if (activity.audioService.isPaused()) {
	                        		activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
	                        		result = true;
	                        	}
	                        }
	            		}
	            	}
	    		} else {
	            	// Without a bound playback service, only the file-existence checks run; queue
	            	// and playing states are left untouched.
	            	int n = activity.playlist.size();
	            	for (int i = 0; i < n; i++) {
	            		if (isCancelled()) {
	            			break;
	            		}
	            		AudioItem item = activity.playlist.getItem(i);
	            		if (item != null) {
	                		String uri = item.uri;
	                    	if (activity.cacheService.hasCacheItem(uri)) {
	                        	CacheItem metaInfo = activity.cacheService.getCacheItem(uri);
	                        	if (metaInfo.downloaded) {
	                        		boolean haveCache = false;
	                        		if (cacheFiles) {
	                        			String cacheLocation;
	                        			if (activity.cacheService != null &&
	                        					(metaInfo != null &&
	                        					(cacheLocation = metaInfo.fileName) != null &&
	                        					cacheLocation.length() > 0) &&
	                        					new File(activity.cacheService.getItemPath(cacheLocation)).exists()) {
	                        				haveCache = true;
	                        			}
	                        		}
	                        		if (!haveCache) {
	                        			activity.cacheService.setItemDownloaded(uri, false);
	                        			result = true;
	                        		}
	                        	} else if (metaInfo.state == CacheItem.CacheState.DOWNLOADED) {
	                        		boolean haveCache = false;
	                        		if (cacheFiles) {
	                        			String cacheLocation;
	                        			if (activity.cacheService != null &&
	                        					(metaInfo != null &&
	                        					(cacheLocation = metaInfo.fileName) != null &&
	                        					cacheLocation.length() > 0) &&
	                        					new File(activity.cacheService.getItemPath(cacheLocation)).exists()) {
	                        				haveCache = true;
	                        			}
	                        		}
	                        		if (haveCache) {
	                        			activity.cacheService.setItemDownloaded(uri, true);
	                        		} else {
	                        			activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	                        		}
	                        		result = true;
	                        	}
	                        }
	            		}
	            	}
	    		}
	    	} else if (activity.playlist != null) {
	    		AudioCacheService service = activity.cacheService;
	    	}
			return result;
		}

        @Override
        protected final void onPostExecute(Object result) {
        	// The background result is always a Boolean. A cancelled task skips the redraw, since
        	// the activity may be stopping.
        	boolean rebind = (Boolean) result;
        	if (!isCancelled()) {
            	if (rebind && activity.recyclerView != null) {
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
	 * Created on each cache connection and cancelled and nulled in onStop.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType; the initial value applies
	 * until then.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

}
