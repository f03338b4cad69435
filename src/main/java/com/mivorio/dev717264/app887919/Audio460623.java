/*
 * Shows a fixed audio playlist in a RecyclerView and controls playback by sending action intents
 * to a bound AudioService, while a bound AudioCacheService handles downloads and per-track cache
 * state. The playlist is either built directly from string-array resources or, when those
 * resources are expandable, loaded, expanded and saved through Audio460623_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers three local receivers, and onStop undoes all of that and saves an expandable
 * playlist. Playback broadcasts from the service update the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat modes persist in a private SharedPreferences file and are
 * applied to both the local playlist and the service's playlist.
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

import com.mivorio.dev717264.app887919.AudioService.PlaybackState;
import com.mivorio.dev717264.app887919.Playlist.RepeatMode;
import com.mivorio.dev717264.app887919.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio460623 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener 
{
	private static boolean firstRun = true;
	/**
	 * Theme id used for the app name in share text; -1 means not yet resolved, and onCreate fills
	 * it from AppTheme.getThemeId.
	 */
	int themeIndex = -1;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
	 * the key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) kept across the permission dialogs and the
	 * system settings round trip; -1 means nothing is pending. It is also used as the permission
	 * request code, so onRequestPermissionsResult cases 1 to 3 map straight back to the sound
	 * type.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the track waiting to be set as a sound; -1 when nothing is pending. It is
	 * always set and cleared together with pendingRequestType.
	 */
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistLoader pendingTrackInfo;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Background pass that reconciles cache entries with files on disk and service state; started
	 * each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes from
	 * expandable resources.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources need expanding through the playlist manager rather than being
	 * built in place; onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are available; cleared after
	 * it is acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack", read only on a fresh launch; -1
	 * means none. It is consumed once, either by refreshPlaylistAdapter or by the service
	 * connection callback, whichever runs with both objects present.
	 */
	private int autoPlayTrack = -1;
	
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Colors for the control icons and labels; applyThemeColors recomputes both from the toolbar
	 * theme or from applyColors, so these start values apply only until then.
	 */
	private int highlightColor = 0xDFFFFFFF;
	private int dimColor = 0xDFFFFFFF;
	private int controlsBackgroundColor;
	
	/**
	 * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the shown text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * State of the track-info dialog; these fields are written to and read from the saved instance
	 * state, so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from saved state and compared by isDifferentBadHtml; a live-stream uri equal to it
	 * skips the stream lookup and shows empty info.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int PROGRESS_DIALOG = 3;
	
	/**
	 * True after audioConnection reports a connection; onServiceDisconnected clears it while
	 * audioService keeps its reference.
	 */
	private boolean serviceBound;
	/**
	 * Set when a bind is issued, so onStart does not bind twice and onStop knows to unbind even if
	 * the connection has not arrived yet.
	 */
	private boolean bindRequested;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
    private boolean showShareAction = true;
	/**
	 * Last text given to setTrackTitle; several checks compare it with the no_track string to
	 * decide whether to overwrite or blank the title.
	 */
	private String statusText;
	/**
	 * Flipped on every blinker tick to alternate the time label between visible and invisible.
	 */
	private boolean titleBlinkOn;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(  
	    	new Runnable() {  
	   	        // Each tick applies the current flag and then flips it, so successive ticks give
	   	        // visible, invisible, visible and so on.
	   	        public void run() {
	   	        	// The view is looked up lazily by setCurrentTimeText, so it can still be null
	   	        	// when the blinker first fires.
	   	        	if (currentTimeView == null) {
	   	        		return;
	   	        	}

	   	        	if (titleBlinkOn) {
	   	        		currentTimeView.setVisibility(View.VISIBLE);
	   	        	}
	   	        	else {
	   	        		currentTimeView.setVisibility(View.INVISIBLE);
	   	        	}
	   	        	
	   	        	titleBlinkOn = !titleBlinkOn;
	    	    }
	     });

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460623_activity_title);
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Delegates to the shared static gate.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Besides the base reload, also loads the banner placed in the content area below the list.
	 */
	@Override
	public final void reloadAds() {
		super.reloadAds();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}
	
	/**
	 * A value of -1 for the background leaves the current background untouched; the highlight is
	 * passed on, where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int colorControlsBackground, int colorControlsHighlight) {
		if (colorControlsBackground != -1) {
			controlsBackgroundColor = colorControlsBackground;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		
		applyThemeColors(colorControlsHighlight);
	}
	
	/**
	 * If the options menu is not built yet there is no item to expand, so the flag records the
	 * request and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = refreshMenuItem == null;
	}
	
	/**
	 * Clears the pending flag too, so a menu created later does not restart a spinner that was
	 * already finished.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again on every call because onStop sets it to null. When the service
	 * is missing or holds another playlist, the controls are reset to an idle "no track" state;
	 * otherwise the seek range, position, times and title come from the prepared service.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		// isPlaylistPlaying is true only when the service's playlist is the same playlist as this
		// activity's.
		if (audioService == null || !isPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
			return;
		}
		
		seekBar.setEnabled(true);
		
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			
			// The title is taken from the service only when the view reference was cleared
			// (playTrack does that), no status exists yet, or the status is the no_track text;
			// otherwise the current text, such as an error message from the receiver, stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				String trackTitle = audioService.getNowPlayingText();
				setTrackTitle(trackTitle);
			}
			
			// The service reports -1 when the position is unknown; the label then shows 0:00 and
			// the bar rests at 0.
			final int currentPosn = audioService.getCurrentPosition();
			String currentTimeText = "0:00";
			
			if (currentPosn != -1) {
				seekBar.setProgress(currentPosn);
				currentTimeText = TimeFormatter.format(currentPosn);
			}
			else {
				seekBar.setProgress(0);
			}
			
			setCurrentTimeText(currentTimeText);

			String totalTimeText = "0:00";
			
			final int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				totalTimeText = TimeFormatter.format(totalTime);
			}
			
			setTotalTimeText(totalTimeText);
	
			// Starts the one-second polling loop only while audio is playing; progressUpdater
			// reschedules itself for as long as that stays true.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		
		// Only drags by the user act. Seeking is sent to the service only when it is playing this
		// playlist, but the time label follows the drag in either case.
		seekBar.setOnSeekBarChangeListener(
		    new SeekBar.OnSeekBarChangeListener() {
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		            if (fromUser && audioService != null) {
		            	if (Audio460623.this.isPlaylistPlaying()) {
		            		audioService.seekTo(progress);
		            	}

		            	String currentTimeText = TimeFormatter.format(progress);
		            	setCurrentTimeText(currentTimeText);
		            }
		        }

		        public void onStartTrackingTouch(SeekBar seekBar) {
		        }

		        public void onStopTrackingTouch(SeekBar seekBar) {
		        }
		    });

		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * The Playlist object is handed to the manager through its static setter rather than inside
	 * the intent; the file name must match the one used by loadPlaylist and expandPlaylist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.action.SAVE", null, this, Audio460623_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460623_playlist.json");
		Audio460623_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}

	/**
	 * Stops the blink and leaves the time label visible, since a stop can land on the invisible
	 * phase.
	 */
	private void resetTitleBlink() {
		if (blinker == null || currentTimeView == null) {
			return;
		}
		
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
	 * and ringtone only on a phone. The first failure shows a toast and returns. When every check
	 * passes, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int index, int sound) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(sound));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null; 
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(sound));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		
		// isCellularPhone also returns true when no TelephonyManager is available, so this check
		// blocks only devices that report no phone type.
		if (!isCellularPhone() && sound == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", sound);
    	startService(ringtoneIntent);
	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws
	 * IllegalArgumentException, and setAsSound's callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		
		return getString(nameId);
	}
	
	/**
	 * The menu item id carries the track position and the group id picks the action;
	 * onCreateItemContextMenu adds groups 1 to 4 and 6 with the position as item id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Items with no id of -1 fall through to the base activity.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent intent = null;
		String message = "";
		switch (item.getGroupId()) {
			// Ringtone
			case 1:
				if (showRingtoneOption) {
					// Writing system settings is checked first; when granted,
					// setSoundWithPermission goes on to the storage permission, otherwise the
					// system settings screen is opened and the flow resumes in onActivityResult
					// with request code 50.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
				
			// Notification sound
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
				
			// Alarm sound
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
				
			// Share
			case 4:
				if (showShareOption) {
					if (playlist == null) {
						message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						intent = null;
					}
					else {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem == null) {
							message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							intent = null;
						}
						else {
							// buildNowPlayingText wraps the track text in the listening_to format;
							// the app-name text is used only when that result comes back empty.
							message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppTheme.getAppName(this, themeIndex));
							}
							
							//Share via text message or social media, etc.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// Track info
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// showDialog leads to onPrepareDialog for PROGRESS_DIALOG, which reads
						// trackInfoItem and starts the fetch task, so the item must be set before
						// this call.
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
				
			// Download and play
			case 11:
				if (playlist == null) {
					break;
				}
				
				AudioItem downloadableItem = playlist.getItem(position);
				if (downloadableItem == null ||
					!downloadableItem.isDownloadable() ||
					downloadableItem.type.isLiveStream()) {
					break;
				}

				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = downloadableItem.title;
				
				Intent serviceIntent = new Intent(
			    		"com.mivorio.dev717264.app887919.audio.action.PLAY",
			    		null,
			    		this,
			    		AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
			    serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			    if (currentPlaylist != null) {
			    	serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.id);
			    }
			    
			    serviceIntent.putExtra(
			    		"com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
			    		Audio460623_PlaylistManager.getPrefsPrefix());

	    		if (title != null && !title.isEmpty()) {
	    			serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", title);
	    		}
		
				Intent loadIntent = Audio460623_PlaylistManager.createLoadIntent(this, "Audio460623_playlist.json");
				PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				serviceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
				
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				
				// With the cache service bound the download is requested directly; otherwise the
				// service is started with a DOWNLOAD intent that carries the same uri, autoplay
				// flag and PendingIntent.
				if (cacheService != null) {
					cacheService.download(downloadableItem.uri, false, true, pendingIntent);
				}
				else {
					intent = new Intent(
				    		"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
				    		null,
				    		this.getApplicationContext(),
				    		AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", downloadableItem.uri);
				    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
				    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
			    	startService(intent);
				}
				
				getEventKey();
				getString(R.string.Audio460623_activity_title);
				break;
				
			// Download
			case 12:
				if (playlist == null) {
					break;
				}
				
				AudioItem downloadItem = playlist.getItem(position);
				if (downloadItem == null ||
					!downloadItem.isDownloadable() ||
					downloadItem.type.isLiveStream()) {
					break;
				}
				
				if (cacheService != null) {
					cacheService.queueDownload(downloadItem.uri);
				}
				else {
					intent = new Intent(
				    		"com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
				    		null,
				    		this.getApplicationContext(),
				    		AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", downloadItem.uri);
				    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
			    	startService(intent);
				}
				break;
				
			// Cancel download
			case 13:
				// Cancelling needs the bound cache service; there is no fallback intent for it.
				if (playlist == null || cacheService == null) {
					break;
				}
				
				AudioItem cancelItem = playlist.getItem(position);
				if (cancelItem == null) {
					break;
				}

				cacheService.cancelDownload(cancelItem.uri);
				break;
				
			// Play
			case 14:
			// Groups 14 and 15 both start playback of the chosen position.
			case 15:
				playTrack(position);
				getEventKey();
				getString(R.string.Audio460623_activity_title);
				break;
				
			// Pause
			case 16:
				// Pause acts only when the service holds this playlist and the chosen row is the
				// current track; the start position and autoplay are reset before the pause action
				// is sent.
				if (audioService != null) {
					if (playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isPlaying && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
				
			// Stop
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()); 
						if (isPlaying && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			// Reset position
			case 18:
				// For the current track of the playing playlist this seeks to 0 and zeroes the
				// cached size; for any other row only the cached size is zeroed, and only when the
				// cache service is bound. The list is redrawn only if one of these happened.
				boolean changeMade = false;
				
				if (audioService != null) {
					if (playlist != null) {
						boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()); 
						if (isPlaying && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
							}
							
							changeMade = true;
						}
						else if (cacheService != null){
							cacheService.setItemSize(playlist.getUri(position), 0);
							changeMade = true;
						}
					}
				}
				
				if (changeMade) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Delete cached file
			case 19:
				// Deletes through the bound cache service, or starts the service with a DELETE
				// intent when it is not bound.
				if (playlist == null) {
					break;
				}
				
				AudioItem cacheItem = playlist.getItem(position);
				if (cacheItem == null) {
					break;
				}
				
				if (cacheService != null) {
					cacheService.deleteCache(cacheItem.uri);
				}
				else {
					intent = new Intent(
				    		"com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
				    		null,
				    		this.getApplicationContext(),
				    		AudioCacheService.class);
				    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", cacheItem.uri);
				    startService(intent);
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		// Every handled group reports true, even when its checks led to no action.
		return true;
	}

	/**
	 * Item id is the position, matching how onContextItemSelected decodes it. The track-info entry
	 * is added only when the item exists, and the ringtone entry only on a device with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		
		if (!playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Without a phone radio the ringtone entry is left out; setAsSound rejects ringtones on
		// such devices too.
		if (showRingtoneOption && isCellularPhone()) {
		    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
		    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
		    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
		    menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		
		playTrack(index);
		
		getEventKey();
		getString(R.string.Audio460623_activity_title);
	}
	
	/**
	 * Marks the index current on the local playlist, then, if the adapter returns an item and the
	 * service reference exists, hands the playlist to the service and sends PLAY with that index.
	 * When audioService is null nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clearing the view reference makes refreshPlaybackUi take the new title from the
			// service.
			trackTitleView = null;
			if (serviceBound) {
				refreshPlaybackUi();
			}
			else {
				// Reached when the service reference remains after onServiceDisconnected; binding
				// with the play intent reconnects, and onServiceConnected then refreshes the UI.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Polls the service once a second while audio plays. The loop ends when playback stops or when
	 * onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// seekBar is nulled in onStop, so this also ends the loop after the activity stops.
        	if (audioService == null || seekBar == null) {
            	return;
            }
            	
        	final int currentPosn = audioService.getCurrentPosition();
        	
        	if (currentPosn != -1) {
        		seekBar.setProgress(currentPosn);
            	String currentTimeText = TimeFormatter.format(currentPosn);
            	setCurrentTimeText(currentTimeText);
        	}
        	else {
        		seekBar.setProgress(currentPosn);
        		setCurrentTimeText("0:00");
        	}

            // Rescheduling only while playing means a pause or stop ends the loop;
            // refreshPlaybackUi restarts it on the next Playing state.
            if (audioService.isPlaying()) {
            	seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Transport buttons, shuffle and repeat indicators all route here; onCreate registers this
     * activity as their click listener.
     */
    @Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0; 
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					startService(intent);
				
					getEventKey();
					getString(R.string.Audio460623_activity_title);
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
				// When the service is playing this playlist the step is delegated to it; otherwise
				// only the local current index moves and the list is redrawn so the highlight
				// follows.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle:
				ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between the two modes and shows a toast naming the new one.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					int id = R.string.audio_shuffle_is_on;
					String msg = getString(id);
					setShuffleMode(ShuffleMode.SHUFFLE, msg);
				}
				else {
					int id = R.string.audio_shuffle_is_off;
					String msg = getString(id);
					setShuffleMode(ShuffleMode.SEQUENTIAL, msg);
				}
				break;
				
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, msg);
						break;
						
					case ONE_TRACK:
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, msg);
						break;
						
					case ALL_TRACKS:
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, msg);
						break;
						
					default:
						break;
				}
				break;
		}
	}
	    
	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode name and shows msg when it is non-empty; menu selections pass null, so no
	 * toast appears.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only when its order differs from the local one or no
			// local playlist exists; after onServiceConnected both can be the same object, which
			// was already shuffled above.
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value on its next
				// call.
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service, local playlist, icon, preference, then optional
	 * toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Sequential shows the plain icon in the dim color and shuffle shows it in the highlight
	 * color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) {
			return;
		}
		
		int color;
		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;
				
			case SHUFFLE:
				color = highlightColor;
				break;
				
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		
		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * OFF uses the plain repeat icon in dim color, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in the highlight color applied at the end.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) {
			return;
		}
		
		int color;
		switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = dimColor;
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = highlightColor;
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = highlightColor;
				break;
				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		
		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Empty or null messages are dropped; otherwise the single shared toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		
		// The toast is created with empty text once and then only its text changes.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Pause is shown only when the service reports playing and holds this playlist; when both
	 * buttons are found exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * statusText is updated even if the view cannot be found, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
    
    /**
     * Runs in a fixed order: inflate the controls, wire the buttons, set up the list, restore
     * saved state, read the launch autoplay extra, obtain the playlist, then apply volume stream,
     * banner, rotation and theme colors.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460623_activity_title);
		
		// Replaces the stub with the music_controls layout; NO_ID leaves the inflated root's own
		// id in place.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// The root keeps its own id, which applyColors later uses to find the controls bar.
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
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
	    
	    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
	    	shuffleIndicator.setOnClickListener(this);
	    }
	    
	    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (repeatIndicator != null) {
	    	repeatIndicator.setOnClickListener(this);
	    }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
        	themeIndex = AppTheme.getThemeId(this);
        }

	    boolean gettingTrackInfo = false;
	    // Keys here match the ones written in onSaveInstanceState; a parcelable under
	    // "GettingTrackInfo" means a lookup was in progress.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");

		    trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		    if (trackInfoItem != null) {
		    	gettingTrackInfo = true;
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

		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

	    Intent intent = this.getIntent();
	    // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
	    // start the track again.
	    if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
	    // Cleared here; only the connection callback and refreshPlaylistAdapter act on it once
	    // both the service and the playlist are present.
	    autoPlayPending = false;
		
		// When a load is already running, no new one is started; on a fresh launch expandability
		// is still computed, and the spinner is shown if the manager is expanding.
		if (Audio460623_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460623_track_types, R.array.Audio460623_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio460623_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460623_track_types, R.array.Audio460623_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist may be up to 86400000 ms (24 hours) old, or 0 when the
				// track-info dialog is shown or being fetched.
				long maxAgeMs = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
				loadPlaylist(maxAgeMs);
			}
			else {
				// Non-expandable resources give a playlist built synchronously here, named like
				// the one expandPlaylist builds, and the adapter is filled at once without waiting
				// for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460623/playlist_65";
				Playlist.PlaylistExpander list = expander.addTracks(
					 			this,
					 			R.array.Audio460623_track_files,
					 			R.array.Audio460623_track_titles,
					 			R.array.Audio460623_track_descriptions,
					 			R.array.Audio460623_track_types);
				list.source = Playlist.PlaylistSource.AUTOMATIC;
				list.shuffleMode = getShuffleMode();
				list.repeatMode = getRepeatMode();
				list.ownerClassName = getClass().getName();
				playlist = list.build();
				
				refreshPlaylistAdapter();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Records the display rotation when the activity is created.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}
    
    /**
     * With -1 the highlight is the text color of the toolbar theme, if the theme defines one; any
     * other value is used as given. The dim color is the theme's secondary color derived from the
     * highlight, or the highlight itself when there is no toolbar theme.
     */
    private void applyThemeColors(int highlight) {
    	if (highlight == -1) {
	    	int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    	if (toolbarTheme != 0) {
				highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
    	}
    	else {
    		highlightColor = highlight;
    	}
		// Dim starts equal to the highlight, so without a toolbar theme shuffle and repeat look
		// the same as the other controls.
		dimColor = highlightColor;
		
    	int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
		}
		
		ImageView buttonImage = (ImageView)findViewById(R.id.play);
		if (buttonImage != null) {
			buttonImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		buttonImage = (ImageView)findViewById(R.id.pause);
		if (buttonImage != null) {
			buttonImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
    	TextView label = (TextView)findViewById(R.id.track_title);
    	if (label != null) {
    		label.setTextColor(highlightColor);
    	}
    	
    	label = (TextView)findViewById(R.id.time_current);
    	if (label != null) {
    		label.setTextColor(highlightColor);
    	}
    	
    	buttonImage = (ImageView)findViewById(R.id.prev);
    	if (buttonImage != null) {
    		buttonImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	buttonImage = (ImageView)findViewById(R.id.next);
    	if (buttonImage != null) {
    		buttonImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    	}

    	buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (buttonImage != null) {
    		buttonImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	buttonImage = (ImageView)findViewById(R.id.indicator_repeat);
    	if (buttonImage != null) {
    		buttonImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    	}
		
    	label = (TextView)findViewById(R.id.time_total);
    	if (label != null) {
    		label.setTextColor(highlightColor);
    	}
    }
	
	/**
	 * One private file holds both shuffle and repeat modes; the list scroll position is kept
	 * separately in the activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because readShuffleMode supplies SEQUENTIAL as its default, the
	 * playlist, service and SEQUENTIAL fallbacks are used only when no preferences object is
	 * returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private ShuffleMode readShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not an existing
			// ShuffleMode constant.
			String shuffleModeName = prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(shuffleModeName);
		}
		
		return null;
	}

	/**
	 * Same lookup order as getShuffleMode: preference, then playlist, then service, then OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private RepeatMode readRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String repeatModeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			return RepeatMode.valueOf(repeatModeName);
		}
		
		return null;
	}

	/**
	 * The adapter is created once with this activity as click and context-menu listener; later
	 * calls only swap in the new playlist. After the scroll position is restored, a pending
	 * autoplay is handled if the service is present.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
		{
			return;
		}

		// Playlist may still be null here; the adapter receives it as is and is given the real one
		// later through setPlaylist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					(PlaylistAdapter.ItemClickListener)this,
					(PlaylistAdapter.ContextMenuListener)this,
					playlist,
					R.layout.audio_list_row_audio460623));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// The launch track plays only when the service is stopped, or paused on a different
			// playlist, so ongoing playback of this playlist is not restarted. The index is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				Playlist lastPlaylist = audioService.getPlaylist();
				boolean isNewPlaylist = !playlist.isSamePlaylist(lastPlaylist); 
				boolean shouldPlay = audioService.isStopped() ||
						(audioService.isPaused() && isNewPlaylist);
				if (shouldPlay) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Without a pending request nothing more happens and the flag stays as it is.
				if (!autoPlayPending) {
					return;
				}
				
				Playlist lastPlaylist = audioService.getPlaylist();
				boolean isNewPlaylist = !playlist.isSamePlaylist(lastPlaylist); 
				boolean shouldPlay = audioService.isStopped() ||
						(audioService.isPaused() && isNewPlaylist);
				if (shouldPlay) {
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when none was
     * saved.
     */
    private void restoreListPosition() {
    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		int firstPosn = prefs.getInt("listIndex", 0);
		
		if (layoutManager != null) {
			layoutManager.scrollToPosition(firstPosn);
		}
    }
    
    /**
     * Stores the first fully visible row and, with a playlist, its player state and current index,
     * in the activity's private preferences.
     */
    private void saveListPosition() {
    	if (layoutManager != null) {
    		int firstPosn = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example in an empty list; 0 is stored instead.
			if (firstPosn == -1) {
				firstPosn = 0;
			}
			
	    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
	    	
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putInt("listIndex", firstPosn);
			    if (playlist != null) {
			    	editor.putString("playerState", playlist.playerState.name());
				  	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }

			    editor.commit();
		    }
    	}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	/**
	 * Saving the scroll position here lets restoreListPosition return to it after the playlist is
	 * reloaded.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		
	    configChanging = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Writes the track-info fields, flags and status text read back in onCreate; the track-info
	 * item is written only while a lookup is in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the last stored value is written.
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
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Only an expandable playlist is refreshed: status EXPANDED expands again, status SAVED
	 * reloads the saved file if it is at most 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio460623_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}
	
	/**
	 * Reads the player type preference, binds both services once, registers the receivers if
	 * absent and draws the playback controls. The service connection usually arrives later, so
	 * this first draw shows the idle state until onServiceConnected redraws.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// bindRequested prevents a second bind while a connection is pending; onStop clears both
		// flags after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are null after onStop, so each start registers fresh ones with the local
		// broadcast manager.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		
		// With the service not yet connected this shows the idle state; onServiceConnected calls
		// it again.
		refreshPlaybackUi();
	}
	
	/**
	 * Reverses onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache pass, unbinds both services, unregisters the receivers and drops cached view
	 * references.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager is already saving, so two saves of the same file are not
		// started.
		if (playlistExpandable && !Audio460623_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both services are unbound together because onStart binds them together.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling seekBar also ends the progressUpdater loop on its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Cancels a running track-info fetch and stops the blinker before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
		
		blinker.stop();
		super.onDestroy();
	}
	
	/**
	 * Pins the share action with its icon, keeps the refresh item only when needRefreshAction is
	 * set and starts a spinner requested before the menu existed; the base createOptionsMenu
	 * produces the return value.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu with any items provided in the XML description file.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
		
	    if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		}
		else {
	        menu.removeItem(R.id.share);
		}
	    
	    // refreshMenuItem is the only handle the spinner helpers use; setting it to null makes
	    // them record the request instead.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		startRefreshSpinner();
	    	}
	    }
	    else {
	    	refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }
	    
	    // Uses the base createOptionsMenu helper with this inflater rather than the base
	    // onCreateOptionsMenu.
	    return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes before the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				
				MenuItem modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Event received when a specific options menu item is selected.
     */	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left with handled set to false, including both shuffle entries, are also passed to
		// the base implementation.
		String message = "";
		Intent intent = null;
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getString(R.string.Audio460623_activity_title);
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// The shuffle change is applied here, and the base implementation still sees the
				// item.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.share:
				// Prefers the service's now-playing text plus the uri of a remote item; otherwise
				// describes the playlist's current item; falls back to a "listening to" line with
				// the app name.
				message = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						
						message += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppTheme.getAppName(this, themeIndex));
				}

				//Share via text message or social media, etc.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
				
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Marks that a configuration change is in progress; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * On connect: stores the service, redraws the controls, starts the blink if this playlist is
	 * paused, reconciles the service's playlist with the local one, handles pending autoplay and
	 * recolors the mode icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder myBinder = (ServiceBinder) binder;
			// The binder exposes the service through serviceRef; the cast assumes the binder type
			// matches the AudioService bind in onStart.
			audioService = (AudioService) myBinder.serviceRef.get();
			serviceBound = true;
			
			refreshPlaybackUi();
			
			// A paused state when the activity returns shows the blinking time, the same as a
			// Paused broadcast.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist lastPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives the local playlist but does
				// not start playing.
				if (lastPlaylist == null || lastPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(lastPlaylist)) {
					playlist = lastPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(lastPlaylist);
					}
				}

				// Same rule as refreshPlaylistAdapter: play the launch track only if the service
				// is stopped or paused on another playlist, then consume the request.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference, which playTrack uses to
		// rebind.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect the cache service switches to its shared cache file and merges the old
	 * per-activity file, then CacheSyncTask runs in the background to bring entries up to date.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder myBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) myBinder.serviceRef.get();
			cacheBound = true;
			
			// The switch comes before the merge so entries from the old file land in the shared
			// cache.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio460623_cache.dat");
			// A new task each time, since an AsyncTask can be executed only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio460623.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingTrackInfo = null;
		}
	};

	/**
	 * Starts a LOAD for the saved playlist file; the outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.action.LOAD", null, this, Audio460623_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460623_playlist.json");
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}
	
	/**
	 * Hands the manager an empty named playlist with the current modes through its static setter,
	 * then starts an EXPAND that fills it from the track resource arrays and saves it afterwards.
	 * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460623_PlaylistManager.class);
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(this);
		list.name = "Audio460623/playlist_65";
		list.source = Playlist.PlaylistSource.AUTOMATIC;
		list.shuffleMode = getShuffleMode();
		list.repeatMode = getRepeatMode();
		list.ownerClassName = getClass().getName();

		// The playlist is set before the intent is started, so the manager finds it when handling
		// EXPAND.
		Audio460623_PlaylistManager.setCurrentPlaylist(list.build());
		
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460623_track_files);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460623_track_titles);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460623_track_descriptions);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460623_track_types);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460623_playlist.json");
		// Saving is left to the manager, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshSpinner();
	}
	
	/**
	 * Both objects must exist, and isSamePlaylist decides whether the service holds this playlist.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService == null || playlist == null) {
			return false;
		}
		
		Playlist serviceList = audioService.getPlaylist();
		return playlist.isSamePlaylist(serviceList);
	}

	// Carries the current track position over to a newly loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist there is nothing to hand over.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		
		Playlist lastPlaylist = audioService.getPlaylist();
		if (lastPlaylist != null) {
			// Playlist.prepare() runs before any comparison below.
			Playlist.prepare();
			
			// The index is carried over only when the service's list differs from the current
			// local one but is the same playlist as the new list; a service holding an unrelated
			// playlist is left untouched.
			if (!lastPlaylist.matches(playlist)) {
				if (!lastPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				
				// The service's index is kept if its item is the one the service is actually
				// playing; otherwise the playing item is searched in the new list, first as an
				// item and then by uri. A result of -1 or any invalid index leaves the new list's
				// current index as it was.
				int currentIndex = lastPlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(
						lastPlaylist.getItem(currentIndex),
						audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						currentIndex = newPlaylist.indexOf(item);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(item.uri);
						}
					}
					else {
						currentIndex = -1;
					}
				}
				
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			
			// The new list takes the service's playback state, then replaces the service's list
			// with its start position reset to 0.
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Reacts to service broadcasts, but only while the service holds this playlist; everything
	 * else is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts about another playlist would otherwise overwrite this screen's controls.
			if (!isPlaylistPlaying()) {
				return;
			}
			
			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE"); 
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not an existing PlaybackState
				// name.
				PlaybackState playbackState = PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
			            	String trackTitle = audioService.getNowPlayingText(); 
			            	setTrackTitle(trackTitle);
			            }
						
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// Resets the bar and time, shows play and stops the blink; the title is
					// blanked unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();

						// Leaves an existing no_track text in place and blanks any other title.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			            	setTrackTitle("");
			            }
						break;
						
					// The full refresh also restarts the one-second progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
						
					// Shows play and starts the blink; the progress loop ends by itself because
					// the service no longer reports playing.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
						
					default:
						break;
				}
				
				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0); 
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}
				
				setTrackTitle(message);
			}
			else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean ringtoneSet = "com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action);
			if (ringtoneSet) {
			}
			else if ("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
	 * missing saved file triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced, so it compares the service
				// against the old local list; true when the service has no playlist or holds that
				// old one.
				boolean getTrackDetails = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist currentPlaylist = Audio460623_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The manager's playlist replaces the local one, but the saved shuffle and
					// repeat modes win over whatever the file held.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Saved again right after loading, which rewrites the file with the current
					// modes.
					savePlaylist();
					
					// A service that had no playlist, or held the old local one, is switched to
					// the new list.
					if (getTrackDetails) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				
					refreshPlaybackUi();
					
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist to load, so the resources are expanded instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that no save happens here and the spinner is
				// stopped even when the manager returned no playlist.
				boolean getTrackDetails = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio460623_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (getTrackDetails) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Stops the spinner started by expandPlaylist or onCreate.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev717264.app887919.Audio460623.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has handling; valueOf throws on a status name that is not a
				// PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS"); 
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event"; 
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Before Android M the write-settings permission is granted at install, so only M and later
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. When it is missing, the system
	 * request may be preceded by a rationale dialog, and the result returns to
	 * onRequestPermissionsResult with the sound type as request code. When it is already granted,
	 * the sound is set at once.
	 */
	private void setSoundWithPermission(int soundType, int index) {
		pendingRequestType = soundType;
		pendingTrackIndex = index;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Cancel or dismissal of the rationale dialog clears the pending request, so a later
		// result cannot act on it.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    switch (which) {
			                        case DialogInterface.BUTTON_POSITIVE:
		                            	// The request code is the sound type (1, 2 or 3), which
		                            	// onRequestPermissionsResult maps back to a
		                            	// RingtoneManager type.
		                            	ActivityCompat.requestPermissions(Audio460623.this,
		                            			new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                            			pendingRequestType);

			                            break;

			                        case DialogInterface.BUTTON_NEGATIVE:
			                        default:
			                        	pendingRequestType = -1;
			            				pendingTrackIndex = -1;
			                            break;
			                    }
			                }
			            },
						new DialogInterface.OnCancelListener() {
			                @Override
							public void onCancel(DialogInterface dialog) {
			                	pendingRequestType = -1;
			    				pendingTrackIndex = -1;
			                }
			            });
			}
			else {
                ActivityCompat.requestPermissions(this,
    					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
    					pendingRequestType);
			}
		}
		else {
            // pendingRequestType was just set from soundType, so this switch follows the argument;
            // any other value sets nothing.
            switch (pendingRequestType) {
	        	case 1:
	    			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    			
	        	case 2:
	    			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    			
	        	case 3:
	    			setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	    			break;
            }
            
            pendingRequestType = -1;
            pendingTrackIndex = -1;
	    }
	}
	
    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
    	pendingRequestType = soundType;
		pendingTrackIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
	                        case DialogInterface.BUTTON_POSITIVE:
                        		// The result of this screen arrives in onActivityResult with
                        		// request code 50.
                        		Intent changeIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        		changeIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
                        		startActivityForResult(changeIntent, 50);
	                            break;

	                        case DialogInterface.BUTTON_NEGATIVE:
	                        default:
	                        	pendingRequestType = -1;
								pendingTrackIndex = -1;
	                            break;
	                    }
	                }
	            },
				new DialogInterface.OnCancelListener() {
	                @Override
					public void onCancel(DialogInterface dialog) {
	                	pendingRequestType = -1;
						pendingTrackIndex = -1;
	                }
	            });
    	
    }
    
	/**
	 * A grant for codes 1 to 3 sets the sound for the stored index; a denial or empty result does
	 * nothing more. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				{
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
				
			case 2:
				{
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
				
			case 3:
				{
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Also cleared for codes passed to the base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Request code 50 returns from the write-settings screen; if writing is now allowed and a
	 * request is still stored, the flow continues with the storage check, otherwise the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		switch (requestCode) {
			case 50:
				{
					// The user may come back without granting, so the permission is checked again
					// instead of trusting the result code.
					if (canWriteSettings()) {
						if (pendingRequestType != -1 && pendingTrackIndex != -1) {
							setSoundWithPermission(pendingRequestType, pendingTrackIndex);
						}
					}
					else {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}
	
    /**
     * A null uri gives false, so a live stream without a uri shows empty info without a lookup.
     */
    private boolean isDifferentBadHtml(String html) {
    	return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
     * item then gets a space and its uri appended. With no title only the uri is used. The text is
     * always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
    	String nowPlaying = "";
    	if (audioItem != null) {
    		String title = audioItem.title;
        	if (title != null && title.length() > 0) {
        		String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts in parentheses appear in the order artist, album, year, separated by ", ",
                // and are left out when empty.
                if (hasArtist || hasAlbum || hasYear) {
                	title += " (";
                	if (hasArtist) {
                		title += artist;
                		
                		if (hasAlbum) {
                			title += ", " + album;
                		}
                		
                		if (hasYear) {
                			title += ", " + year;
                		}
                	}
                	else if (hasAlbum) {
                		title += album;
                		
                		if (hasYear) {
                			title += ", " + year;
                		}
                	}
                	else if (hasYear) {
                		title += year;
                	}
                	
                	title += ")";
                }
                
                // Remote items also carry their uri so the shared text points to the stream.
                if (audioItem.isRemote()) {
                	if (title.length() > 0) {
                		title += " ";
                	}
                	
                	title += audioItem.uri;
                }
                
                nowPlaying = title;
        	}
        	else {
        		String uri = audioItem.uri;
        		if (uri != null && uri.length() > 0) {
        			nowPlaying = audioItem.uri;
        		}
        	}
    	}

    	// Even with an empty nowPlaying the format string is applied.
    	return getString(R.string.listening_to, nowPlaying);
    }

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
	
	/**
	 * Clears the task and item first so a cancel of the progress dialog no longer has anything to
	 * cancel, then builds the dialog fields and shows it on the main thread through handler.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
        	// handler was created on the thread that built the activity, so the dialog work runs
        	// on the main thread even when the listener is called from elsewhere.
        	handler.post(new Runnable() {
		        public void run() {
		        	removeDialog(PROGRESS_DIALOG);
		        	
		        	String description;
		        	final String newLine = System.getProperty("line.separator"); 
		        	// The comparison with TrackMetadata.empty() is by reference; an empty metadata
		        	// object gives just the item title and no status text.
		        	if (metadata != null && metadata != TrackMetadata.empty()) {
		        		trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title;
		        		
		        		description =
		        				getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
		        				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + 
		        				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + 
		        				getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + 
		        				getString(R.string.metadata_bitrate, metadata.bitrate);
		        	}
		        	else {
		        		trackInfoTitle = audioItem.title;
		        		description = "";
		        	}

		        	// Artist, album and year are blanked, so onPrepareDialog hides those rows and
		        	// shows only the title, the stream-status block and the item description.
		        	trackInfoShoutcast = description;
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		trackInfoDescription = audioItem.description;
		    		trackInfoScrollY = 0;
		        	showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
	            	isDifferentBadHtml(audioItem.uri);
		        }
	        });
		}
	}

	/**
	 * The same listener handles OK and Cancel, told apart by the which argument; dismissing the
	 * dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
	            .setPositiveButton(android.R.string.ok, listener)
	            .setNegativeButton(android.R.string.cancel, listener)
		        .setOnCancelListener(cancelListener)
		        .create()
		        .show();
	}
	
	/**
	 * Runs on a background thread and reads the activity's playlist and services through activity,
	 * which the creator sets before execute. It marks cache entries whose files are gone, confirms
	 * finished downloads, requeues queued items and aligns play states with the service; the
	 * return value says whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
	    Audio460623 activity;

	    @Override
	    protected Boolean doInBackground(Object... params) {
	    	boolean listChanged = false;
	    	// Without a playlist or a bound cache service nothing is checked and false is
	    	// returned.
	    	if (activity.playlist != null && activity.cacheService != null) {
	    		boolean keepCached = CacheSettings.isCacheEnabled();
	    		boolean autodownload = CacheSettings.isAutoDownloadEnabled();
	    		if (activity.audioService != null) {
		    		boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    		// When this playlist is not playing, AudioItem.empty() stands in for the
		    		// current item; isCurrentTrack is only used inside branches that also require
		    		// isPlaylistPlaying.
		    		AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    		
		    		int size = activity.playlist.size();
		    		for (int i = 0; i < size; i++) {
		    			if (isCancelled()) {
		    				break;
		    			}
		    			
		    			AudioItem item = activity.playlist.getItem(i);
		    			if (item == null) {
		    				continue;
		    			}
		    			
		    			String uri = item.uri;
		    			boolean isCurrentTrack = item.isSameAs(currentItem); 
		    			
	    				// An entry flagged downloaded whose file is missing, or whenever caching
	    				// is disabled, is unflagged. An entry in state DOWNLOADED without the flag
	    				// gets the flag when its file exists, or is reset to NONE.
	    				if (activity.cacheService.hasCacheItem(uri)) {
		    				CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
		    				if (cacheItem.downloaded) {
		    					boolean exists = keepCached && activity.cacheService != null &&
		    							cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
		    							new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
			    				if (!exists) {
				    				activity.cacheService.setItemDownloaded(uri, false);
			    					listChanged = true;
			    				}
		    				}
		    				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    					boolean exists = keepCached && activity.cacheService != null &&
		    							cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
		    							new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
		    					if (exists) {
		    						activity.cacheService.setItemDownloaded(uri, true);
		    					}
		    					else {
			    					activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
		    					}
		    					listChanged = true;
		    				}
				    		
			    			CacheItem.CacheState state = cacheItem.state;
			    			// With autodownload on, queued entries are queued again, except live
			    			// streams and items that cannot be downloaded.
			    			if (autodownload && state == CacheItem.CacheState.QUEUED) {
			    				if (item.isDownloadable() && !item.type.isLiveStream()) {
			    					activity.cacheService.queueDownload(item.uri);
			    				}
			    			}
			    			else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
					    		if (!isPlaylistPlaying || !isCurrentTrack) {
					    			activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
			    					listChanged = true;
					    		}
			    			}
			    		}
	    						
			    		// The current track takes STREAMING or PLAYING while the service plays, or
			    		// PAUSED while it is paused; other states leave the entry unchanged.
			    		if (isPlaylistPlaying) {
		    				if (isCurrentTrack) {
		    					if (activity.audioService.isPlaying()) {
		    						if (activity.audioService.isStreaming()) {
				    					activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
		    						}
		    						else {
				    					activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
		    						}
			    					listChanged = true;
		    					}
		    					else if (activity.audioService.isPaused())
		    					{
			    					activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
			    					listChanged = true;
		    					}
	    					}
	    				}
		    		}
	    		}
	    		else {
		            // Without the audio service only file existence is reconciled; play states are
		            // not touched.
		            int size = activity.playlist.size();
		            for (int i = 0; i < size; i++) {
		            	if (isCancelled()) {
		            		break;
		            	}
		            	
		            	AudioItem item = activity.playlist.getItem(i);
		            	if (item == null) {
                 		   continue;
                 	    }
		            	
			            String uri = item.uri;
			    				
			    		if (activity.cacheService.hasCacheItem(uri)) {
				    		CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
					    	if (cacheItem.downloaded) {
		    					boolean exists = keepCached && activity.cacheService != null &&
		    							cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
		    							new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
					    		if (!exists) {
									activity.cacheService.setItemDownloaded(uri, false);
						    		listChanged = true;
					    		}
					    		
					    		// Entries that are flagged downloaded are done after the check
					    		// above; entries neither flagged nor in DOWNLOADED state are
					    		// skipped.
					    		continue;
					    	}
					    	else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
					    		continue;
					    	}
					    	
					    	//If already downloaded, update existence of file 
					    	
					    	boolean exists = keepCached && activity.cacheService != null &&
	    							cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
	    							new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
		    				if (exists) {
		    					activity.cacheService.setItemDownloaded(uri, true);
		    				}
		    				else {
		    					activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
		    				}
			            	listChanged = true;
			    		}
			    	}
	    		}
	    	}
    		
	    	return listChanged;
	    }

	    @Override
		protected void onCancelled() {
	    }

	    @Override
	    protected void onPostExecute(Boolean listChanged) {
	    	// The list is redrawn only when the pass finished and changed at least one entry.
	    	if (isCancelled() || !listChanged) {
	    		return;
	    	}
	    	
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	    }
	}

	/**
	 * Dialogs are created once per id and reused until removeDialog drops them; the track-info
	 * view is kept in trackInfoView for onPrepareDialog and for saving its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				{
					final LayoutInflater inflater = LayoutInflater.from(this);
		            // The view is inflated without a parent because the AlertDialog attaches it.
		            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		            dialog = new android.support.v7.app.AlertDialog.Builder(this)
		                    .setTitle(R.string.track_info_dialog_title)
		                    .setView(trackInfoView)
				            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int whichButton) {
		                        	// OK and cancel both clear showingTrackInfo, so the dialog is
		                        	// not rebuilt after recreation.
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
				}
				break;
				
			case PROGRESS_DIALOG:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling during a lookup stops the task and removes the dialog, so the
					// next showDialog creates a new one and runs onPrepareDialog again, which
					// starts a fresh lookup.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			                @Override
							public void onCancel(DialogInterface dialog) {
			                	if (trackInfoTask != null) {
			                		trackInfoTask.cancel(true);
			                		trackInfoTask = null;
			                		trackInfoItem = null;
				                	removeDialog(PROGRESS_DIALOG);
			                	}
			                }
			            });
				}
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Fills the track-info dialog from the stored fields, and for the progress dialog starts the
	 * lookup that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				{
					// After recreation the dialog can be prepared before the lookup finished;
					// nothing is filled until showTrackInfo sets the flag.
					if (!showingTrackInfo || trackInfoView == null) {
						return;
					}

					TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (label != null) {
						label.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					// Each section shows its heading, divider and text only when its text is
					// non-empty, and hides all three otherwise.
					View labelView = trackInfoView.findViewById(R.id.artist_heading);
					View labelDividerView = trackInfoView.findViewById(R.id.artist_line);
					label = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.VISIBLE);
						}
						if (label != null) {
							label.setText(trackInfoArtist);
							label.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.GONE);
						}
						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}
					
					labelView = trackInfoView.findViewById(R.id.album_heading);
					labelDividerView = trackInfoView.findViewById(R.id.album_line);
					label = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.VISIBLE);
						}
						if (label != null) {
							label.setText(trackInfoAlbum);
							label.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.GONE);
						}
						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					labelDividerView = trackInfoView.findViewById(R.id.year_line);
					label = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.VISIBLE);
						}
						if (label != null) {
							label.setText(trackInfoYear);
							label.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.GONE);
						}
						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					labelDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.VISIBLE);
						}
						if (label != null) {
							label.setText(trackInfoShoutcast);
							label.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.GONE);
						}
						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					labelDividerView = trackInfoView.findViewById(R.id.description_line);
					label = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.VISIBLE);
						}
						if (label != null) {
							label.setText(trackInfoDescription);
							label.setVisibility(View.VISIBLE);
							
							//If the text view needs to be scrolled
							//Post it via its scroll view, not itself
							//otherwise it won't scroll
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The saved offset is applied through a post on the scroll view, after
							// layout has measured the new text.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									 public void run() {
										 scrollView.scrollTo(0, trackInfoScrollY);
									 }
								});
							}
						}
					}
					else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (labelDividerView != null) {
							labelDividerView.setVisibility(View.GONE);
						}
						if (label != null) {
							label.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			// Each showDialog for this id starts a lookup for trackInfoItem: live streams through
			// StreamInfoTask, assets through AssetInfoTask on an opened file descriptor,
			// everything else through RemoteInfoTask. Results reach showTrackInfo through the
			// listener.
			case PROGRESS_DIALOG:
				{
					final AudioItem audioItem = trackInfoItem; 
					// No item to look up, so the dialog is removed and an error toast shown, both
					// posted to run after the prepare call returns.
					if (audioItem == null) {
						if (handler != null) {
				        	handler.post(new Runnable() {
						        public void run() {
						        	removeDialog(PROGRESS_DIALOG);
						        	Toast.makeText(Audio460623.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						        }
					        });
						}

						return;
					}

					// A live stream whose uri equals lastBadHtml is not looked up again and shows
					// empty info at once.
					if (audioItem.type.isLiveStream()) {
		            	if (isDifferentBadHtml(audioItem.uri)) {
		                	trackInfoItem = audioItem;
		                	StreamInfoTask streamTask = new StreamInfoTask(
		                			new TrackInfoTask.Listener() {
							            public void onTrackInfo(TrackMetadata metadata) {
							            	// A null task means the lookup was cancelled or
							            	// already finished, so a late result is dropped.
							            	if (trackInfoTask == null) {
							            		return;
							            	}

											showTrackInfo(audioItem, metadata);
							            }
							        });
		                	trackInfoTask = streamTask;
		                	streamTask.execute(new String[]{audioItem.uri});
		            	}
		            	else {
		        			showTrackInfo(audioItem, TrackMetadata.empty());
		            	}
		            	
		            	return;
					}

		        	trackInfoItem = audioItem;
		        	// Shared by the asset and remote lookups; like the stream listener it drops a
		        	// result once trackInfoTask is null.
		        	TrackInfoTask.Listener onInfoFetched = new TrackInfoTask.Listener() {
			            public void onTrackInfo(TrackMetadata metadata) {
			            	if (trackInfoTask == null) {
			            		return;
			            	}
			            	
			            	showTrackInfo(audioItem, metadata);
			            }
			        };
			        
	        		// Asset paths are prefixed with the playlist folder: folder "X" and uri
	        		// "a.mp3" open "X/a.mp3"; an empty or null folder leaves the uri as it is.
	        		if (audioItem.isAsset()) {
				    	AssetInfoTask assetTask = new AssetInfoTask(onInfoFetched);
				    	trackInfoTask = assetTask;

						try
						{
							String assetFilename = audioItem.uri;
							// Without a playlist the default folder name is used, the same name
							// onCreate and expandPlaylist give the playlist.
							String assetFolder = playlist != null ? playlist.folder : "Audio460623/playlist_65";
							if (assetFolder != null && !"".equals(assetFolder))
							{
								assetFilename = assetFolder + "/" + assetFilename;
							}
							
							// openFd throws IOException when the asset cannot be opened, for
							// example when it is stored compressed or missing.
							AssetFileDescriptor fd = getAssets().openFd(assetFilename);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						}
						catch(IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
				        	if (handler != null) {
					        	handler.post(new Runnable() {
							        public void run() {
							        	showTrackInfo(audioItem, TrackMetadata.empty());
							        }
						        });
				        	}
						}
						
						return;
	        		}
	        		
	        		// Any item that is neither a live stream nor an asset is looked up by its uri.
	        		RemoteInfoTask remoteTask = new RemoteInfoTask(onInfoFetched);
	        		trackInfoTask = remoteTask;
	        		remoteTask.execute(new String[]{audioItem.uri});
				}
				break;
		}
	}
}
